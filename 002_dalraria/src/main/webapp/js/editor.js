var editorScript = "loaded";
