/*
 * Assembles the document as a DOM tree. makeHml must run first: it builds the head's fixed mapping
 * table and a section whose first paragraph carries the page setup, and the font, colour and size
 * setters only take effect if called before it. addLine, addTable and addSvgImage each append
 * content through para, which fills that first paragraph before opening new ones, so the first
 * content shares its paragraph with the page definition. Pictures are stored Base64 in a TAIL made
 * on the first image, and objects numbers tables and pictures in the order they are added.
 * toStream serialises the tree.
 */
package com.calnelin.ibsheet.hwpml;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.calnelin.ibsheet.util.CommonUtil;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds one HML (HWPML) document: HEAD with the summary and the mapping table, BODY with one
 * SECTION, TAIL with the pictures' binary data. Lengths are HWPUNIT (1/7200 inch).
 *
 * Mapping table ids: fonts 0 data, 1 header; border fills 1 none, 2 thin border, 3 thin border
 * with the header background; char shapes 0 data, 1 header; para shapes are the ALIGNS indexes.
 */
public class HMLDocument {

	/**
	 * Gives both the FONTFACE languages and the attribute names on each char-shape child, so every
	 * language points at the same font id.
	 */
	private static final String[] LANGS = {"Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User"};
	/**
	 * An entry's index is its para shape id; paraShape looks names up here, so reordering changes
	 * which alignment an id means.
	 */
	private static final String[] ALIGNS = {"Justify", "Left", "Right", "Center"};

	/**
	 * Read only by toStream, as the transformer's output encoding.
	 */
	private String encoding;
	private boolean landscape;
	/**
	 * These header and font settings are read only inside makeHml.
	 */
	private String headerBgColor = "#FFFFFF";
	private String headerFontColor = "#000000";
	private boolean headerFontBold = false;
	private String fontHeaderName = "함초롬돋움";
	private String fontDataName = "함초롬돋움";
	/**
	 * Point sizes; charShape writes them times 100, so 10 becomes Height 1000.
	 */
	private short fontHeaderHeight = 10;
	private short fontDataHeight = 10;

	private Document doc;
	/**
	 * mapping and section are set by makeHml; binList and storage stay null until the first image.
	 */
	private Element mapping, section, binList, storage;
	// the section's first paragraph (holding the page definition) until content is put into it
	private Element firstText;
	/**
	 * The last InstId handed out; shapeObject pre-increments it, so the first table or picture
	 * gets 1.
	 */
	private int objects = 0;

	/**
	 * landscape only sets the Landscape flag of PAGEDEF; the page width and height never change.
	 */
	public HMLDocument(String encoding, boolean landscape) {
		this.encoding = encoding;
		this.landscape = landscape;
	}

	public void setHeaderBgColor(String color) { headerBgColor = color; }
	public void setHeaderFontColor(String color) { headerFontColor = color; }
	public void setHeaderFontBold(boolean bold) { headerFontBold = bold; }
	public void setFontHeaderName(String name) { fontHeaderName = name; }
	public void setFontHeaderHeight(short pt) { fontHeaderHeight = pt; }
	public void setFontDataName(String name) { fontDataName = name; }
	public void setFontDataHeight(short pt) { fontDataHeight = pt; }

	/**
	 * Each call starts a new empty document.
	 */
	public void makeHml() throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.setXmlStandalone(true);
		Element root = add(doc, "HWPML", "Version", "2.8", "SubVersion", "8.0.0.0", "Style2", "embed");
		Element head = add(root, "HEAD", "SecCnt", 1);
		add(head, "DOCSUMMARY");
		Element setting = add(head, "DOCSETTING");
		add(setting, "BEGINNUMBER", "Page", 1, "Footnote", 1, "Endnote", 1, "Picture", 1, "Table", 1, "Equation", 1);
		add(setting, "CARETPOS", "List", 0, "Para", 0, "Pos", 0);
		mapping = add(head, "MAPPINGTABLE");
		Element faces = add(mapping, "FACENAMELIST");
		for (String lang : LANGS) {
			Element face = add(faces, "FONTFACE", "Lang", lang, "Count", 2);
			add(face, "FONT", "Id", 0, "Type", "ttf", "Name", fontDataName);
			add(face, "FONT", "Id", 1, "Type", "ttf", "Name", fontHeaderName);
		}
		// Ids 1 and 2 differ only in border type; only id 3 gets a background brush.
		Element fills = add(mapping, "BORDERFILLLIST", "Count", 3);
		borderFill(fills, 1, "None", null);
		borderFill(fills, 2, "Solid", null);
		borderFill(fills, 3, "Solid", headerBgColor);
		Element chars = add(mapping, "CHARSHAPELIST", "Count", 2);
		charShape(chars, 0, fontDataHeight, "#000000", false);
		charShape(chars, 1, fontHeaderHeight, headerFontColor, headerFontBold);
		add(add(mapping, "TABDEFLIST", "Count", 1), "TABDEF", "Id", 0, "AutoTabLeft", false, "AutoTabRight", false);
		// Every para shape uses border fill 1, which draws no border, and 160 percent line
		// spacing.
		Element paras = add(mapping, "PARASHAPELIST", "Count", ALIGNS.length);
		for (int i = 0; i < ALIGNS.length; i++) {
			Element p = add(paras, "PARASHAPE", "Id", i, "Align", ALIGNS[i], "VerAlign", "Baseline", "HeadingType", "None",
					"Level", 0, "TabDef", 0, "BreakLatinWord", "KeepWord", "BreakNonLatinWord", true, "Condense", 0,
					"SnapToGrid", true, "LineWrap", "Break");
			add(p, "PARAMARGIN", "Left", 0, "Right", 0, "Indent", 0, "Prev", 0, "Next", 0, "LineSpacingType", "Percent", "LineSpacing", 160);
			add(p, "PARABORDER", "BorderFill", 1, "OffsetLeft", 0, "OffsetRight", 0, "OffsetTop", 0, "OffsetBottom", 0,
					"Connect", false, "IgnoreMargin", false);
		}
		add(add(mapping, "STYLELIST", "Count", 1), "STYLE", "Id", 0, "Type", "Para", "Name", "바탕글", "EngName", "Normal",
				"ParaShape", 0, "CharShape", 0, "NextStyle", 0, "LangId", 1042, "LockForm", 0);

		// The one section matches SecCnt 1 in the head.
		section = add(add(root, "BODY"), "SECTION", "Id", 0);
		// ParaShape 0 here is a placeholder that para overwrites with the first content's
		// alignment.
		firstText = add(add(section, "P", "ParaShape", 0, "Style", 0), "TEXT", "CharShape", 0);
		Element sec = add(firstText, "SECDEF", "TextDirection", 0, "SpaceColumns", 1134, "TabStop", 8000, "OutlineShape", 1,
				"LineGrid", 0, "CharGrid", 0, "FirstBorder", false, "FirstFill", false);
		add(sec, "STARTNUMBER", "PageStartsOn", "Both", "Page", 0, "Figure", 0, "Table", 0, "Equation", 0);
		// A4; the width and height stay the paper's, Landscape turns it
		Element page = add(sec, "PAGEDEF", "Landscape", landscape ? 1 : 0, "Width", 59528, "Height", 84188, "GutterType", "LeftOnly");
		add(page, "PAGEMARGIN", "Left", 8504, "Right", 8504, "Top", 5668, "Bottom", 4252, "Header", 4252, "Footer", 4252, "Gutter", 0);
		add(firstText, "COLDEF", "Type", "Newspaper", "Count", 1, "Layout", "Left", "SameSize", true, "SameGap", 0);
	}

	public void addLine(String text, String align) {
		add(para(align), "CHAR").setTextContent(CommonUtil.getXmlStr(text));
	}

	/**
	 * The table width is the sum of the column widths and its height the sum of the row heights:
	 * column widths 4000 and unset give 4000 + 3000 = 7000.
	 */
	public void addTable(HmlDocTable tb) {
		int cols = tb.getColSize(), rows = tb.cells.size(), width = 0, height = 0;
		// A table whose rows are all empty adds nothing, not even a paragraph.
		if (cols == 0) return;
		int[] w = new int[cols];
		for (int c = 0; c < cols; c++) {
			Integer v = tb.widths.get(c);
			width += w[c] = v == null ? 3000 : v;
		}
		for (Integer h : tb.heights) height += h;
		// The table sits in a paragraph of its own whose shape is Justify; cells draw border fill
		// 2, header cells 3.
		Element table = add(para(null), "TABLE", "RowCount", rows, "ColCount", cols, "CellSpacing", 0, "BorderFill", 2,
				"PageBreak", "Cell", "RepeatHeader", true);
		shapeObject(table, "Table", width, height);
		margin(table, "INSIDEMARGIN", 510, 141);
		for (int r = 0; r < rows; r++) {
			Element row = add(table, "ROW");
			// Header rows take border fill 3 and char shape 1, data rows 2 and 0.
			boolean header = tb.headers.get(r);
			String[] texts = tb.cells.get(r);
			for (int c = 0; c < cols; c++) {
				Element cell = add(row, "CELL", "ColAddr", c, "RowAddr", r, "ColSpan", 1, "RowSpan", 1,
						"Width", w[c], "Height", tb.heights.get(r), "Header", header, "HasMargin", false, "Protect", false,
						"Editable", false, "BorderFill", header ? 3 : 2);
				margin(cell, "CELLMARGIN", 510, 141);
				Element list = add(cell, "PARALIST", "TextDirection", 0, "LineWrap", "Break", "VertAlign", "Center",
						"LinkListID", 0, "LinkListIDNext", 0);
				// A column with no alignment set gives null here, which paraShape turns into
				// Justify.
				Element p = add(list, "P", "ParaShape", paraShape(tb.aligns.get(c)), "Style", 0);
				// A short row gets "" for its missing cells, so every row has cols cells.
				add(add(p, "TEXT", "CharShape", header ? 1 : 0), "CHAR").setTextContent(CommonUtil.getXmlStr(c < texts.length ? texts[c] : ""));
			}
		}
	}

	/** Draws the SVG to PNG and shows it as a picture in its own paragraph. */
	public void addSvgImage(String svg, double scale) throws Exception {
		// A transcoding failure throws before anything is appended, leaving the document
		// unchanged.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PNGTranscoder().transcode(new TranscoderInput(new StringReader(svg)), new TranscoderOutput(out));
		byte[] png = out.toByteArray();
		// the PNG's IHDR holds its pixel width and height at bytes 16 and 20; 96 dpi is 75 HWPUNIT a pixel
		int ow = intAt(png, 16) * 75, oh = intAt(png, 20) * 75;
		// scale sets only the shown size; IMAGECLIP keeps the unscaled ow and oh. A 120-pixel-wide
		// PNG gives ow 9000, and scale 0.5 gives w 4500.
		int w = (int) Math.round(ow * scale), h = (int) Math.round(oh * scale);
		// Made once: BINDATALIST goes in as the mapping table's first child, and TAIL is appended
		// after BODY because makeHml already added HEAD and BODY.
		if (binList == null) {
			binList = (Element) mapping.insertBefore(doc.createElement("BINDATALIST"), mapping.getFirstChild());
			storage = add(add(doc.getDocumentElement(), "TAIL"), "BINDATASTORAGE");
		}
		// Only BINITEMs are added here, so ids run 1, 2, 3 and Count always equals the number of
		// items.
		int id = binList.getChildNodes().getLength() + 1;
		binList.setAttribute("Count", String.valueOf(id));
		add(binList, "BINITEM", "Type", "Embedding", "BinData", id, "Format", "png");
		add(storage, "BINDATA", "Id", id, "Size", png.length, "Encoding", "Base64", "Compress", false)
				.setTextContent(Base64.getEncoder().encodeToString(png));

		Element pic = add(para(null), "PICTURE", "Reverse", false);
		shapeObject(pic, "Figure", w, h);
		Element comp = add(pic, "SHAPECOMPONENT", "HorzFlip", false, "VertFlip", false, "XPos", 0, "YPos", 0, "GroupLevel", 0,
				"OriWidth", w, "OriHeight", h, "CurWidth", w, "CurHeight", h, "InstID", objects);
		add(comp, "ROTATIONINFO", "Angle", 0, "CenterX", w / 2, "CenterY", h / 2);
		Element info = add(comp, "RENDERINGINFO");
		for (String m : new String[] {"TRANSMATRIX", "SCAMATRIX", "ROTMATRIX"})
			add(info, m, "E1", 1, "E2", 0, "E3", 0, "E4", 0, "E5", 1, "E6", 0);
		add(pic, "LINESHAPE", "Color", 0, "Width", 0, "Style", "None", "OutlineStyle", "Normal", "Alpha", 0);
		add(pic, "IMAGERECT", "X0", 0, "Y0", 0, "X1", w, "Y1", 0, "X2", w, "Y2", h, "X3", 0, "Y3", h);
		add(pic, "IMAGECLIP", "Left", 0, "Top", 0, "Right", ow, "Bottom", oh);
		margin(pic, "INSIDEMARGIN", 0, 0);
		add(pic, "IMAGE", "Bright", 0, "Contrast", 0, "Effect", "RealPic", "BinItem", id, "Alpha", 0);
	}

	/**
	 * Flushes but leaves the stream open; closing it is the caller's job.
	 */
	public void toStream(OutputStream os) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.transform(new DOMSource(doc), new StreamResult(os));
		os.flush();
	}

	/** The TEXT of a new paragraph, or of the first one while it is still empty. */
	private Element para(String align) {
		// The first call hands out firstText and clears it, so every later call appends a new
		// paragraph; the ParaShape goes on the enclosing P.
		Element text = firstText;
		firstText = null;
		if (text == null) text = add(add(section, "P", "Style", 0), "TEXT", "CharShape", 0);
		((Element) text.getParentNode()).setAttribute("ParaShape", String.valueOf(paraShape(align)));
		return text;
	}

	/**
	 * InstId and ZOrder both take the incremented count, so each later object stacks above the
	 * earlier ones; TreatAsChar keeps it inline in its paragraph.
	 */
	private void shapeObject(Element parent, String numbering, int w, int h) {
		Element so = add(parent, "SHAPEOBJECT", "InstId", ++objects, "ZOrder", objects, "NumberingType", numbering,
				"TextWrap", "TopAndBottom", "TextFlow", "BothSides", "Lock", false);
		add(so, "SIZE", "Width", w, "Height", h, "WidthRelTo", "Absolute", "HeightRelTo", "Absolute", "Protect", false);
		add(so, "POSITION", "TreatAsChar", true, "AffectLSpacing", false, "VertRelTo", "Para", "HorzRelTo", "Para",
				"VertAlign", "Top", "HorzAlign", "Left", "VertOffset", 0, "HorzOffset", 0, "FlowWithText", true,
				"AllowOverlap", false, "HoldAnchorAndSO", false);
		margin(so, "OUTSIDEMARGIN", 0, 0);
	}

	private void margin(Element parent, String name, int side, int topBottom) {
		add(parent, name, "Left", side, "Right", side, "Top", topBottom, "Bottom", topBottom);
	}

	/**
	 * The four side borders take the given type; the diagonal is always written Solid, whatever
	 * the type.
	 */
	private void borderFill(Element list, int id, String type, String bgColor) {
		Element b = add(list, "BORDERFILL", "Id", id, "ThreeD", false, "Shadow", false, "Slash", 0, "BackSlash", 0);
		for (String side : new String[] {"LEFTBORDER", "RIGHTBORDER", "TOPBORDER", "BOTTOMBORDER"})
			add(b, side, "Type", type, "Width", "0.12mm", "Color", 0);
		add(b, "DIAGONAL", "Type", "Solid", "Width", "0.1mm", "Color", 0);
		if (bgColor != null) add(add(b, "FILLBRUSH"), "WINDOWBRUSH", "FaceColor", color(bgColor), "HatchColor", 0, "Alpha", 0);
	}

	/**
	 * FONTID gets the shape's own id, so char shape 0 uses font 0 (data) and 1 uses font 1
	 * (header).
	 */
	private void charShape(Element list, int id, short pt, String textColor, boolean bold) {
		Element c = add(list, "CHARSHAPE", "Id", id, "Height", pt * 100, "TextColor", color(textColor),
				"ShadeColor", 4294967295L);
		String[] names = {"FONTID", "RATIO", "CHARSPACING", "RELSIZE", "CHAROFFSET"};
		int[] values = {id, 100, 0, 100, 0};
		for (int i = 0; i < names.length; i++) {
			Element e = add(c, names[i]);
			for (String lang : LANGS) e.setAttribute(lang, String.valueOf(values[i]));
		}
		if (bold) add(c, "BOLD");
	}

	/**
	 * The loop starts at 1, so Justify is never matched by name: null or an unknown name gives 0.
	 * The match ignores case, so "center" gives 3.
	 */
	private static int paraShape(String align) {
		for (int i = 1; i < ALIGNS.length; i++) if (ALIGNS[i].equalsIgnoreCase(align)) return i;
		return 0;
	}

	/** "#RRGGBB" as HWPML writes colours: the decimal of 0x00BBGGRR. */
	private static int color(String rgb) {
		// Worked example: "#4466AA" is 0x4466AA; the bytes swap to 0xAA6644, written as 11167300.
		// A value that is not hex makes parseInt throw.
		int v = Integer.parseInt(rgb.trim().replace("#", ""), 16);
		return (v & 0xFF) << 16 | (v & 0xFF00) | (v >> 16 & 0xFF);
	}

	/**
	 * Reads four bytes big-endian; masking with 0xFF stops negative bytes from sign-extending.
	 */
	private static int intAt(byte[] b, int i) {
		return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
	}

	/**
	 * attrs are name/value pairs; each value goes through String.valueOf and getXmlStr, so
	 * booleans become "true" or "false". The new element is appended as the last child.
	 */
	private Element add(Node parent, String name, Object... attrs) {
		Element e = doc.createElement(name);
		for (int i = 0; i < attrs.length; i += 2) e.setAttribute((String) attrs[i], CommonUtil.getXmlStr(String.valueOf(attrs[i + 1])));
		parent.appendChild(e);
		return e;
	}
}
