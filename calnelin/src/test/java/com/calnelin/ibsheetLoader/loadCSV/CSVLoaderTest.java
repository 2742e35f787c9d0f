/*
 * Writes small delimited files into a temporary folder, loads them and compares the result. The
 * result is a list of sheets of rows of cells, here always one sheet named Sheet.
 */
package com.calnelin.ibsheetLoader.loadCSV;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String text, String encoding) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(encoding));
        return f;
    }

    @Test
    public void loadsMultiCharSeparatedFile() throws Exception {
        // With the two-character separator, a lone | stays inside the cell, and four bars in a row
        // leave an empty middle cell.
        CSVLoader l = new CSVLoader(file("가||b|c\n1||||2", "UTF-8"), "UTF-8", "||");
        assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("가", "b|c"), Arrays.asList("1", "", "2"))), l.getData());
        assertEquals(Collections.singletonList("Sheet"), l.getSheetNames());
        assertEquals(1, l.getSheetNum());
        l.close();
    }

    @Test
    public void loadsQuotedFile() throws Exception {
        // A quoted comma stays in its cell and a doubled quote becomes one quote; the bytes are
        // read as EUC-KR.
        CSVLoader l = new CSVLoader(file("\"x,1\",\"한\"\"글\"\ny,2", "EUC-KR"), "EUC-KR", ',', '"');
        assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("x,1", "한\"글"), Arrays.asList("y", "2"))), l.getData(true));
        l.close();
    }
}
