package com.calnelin.ibsheet.hwpml;

import static org.junit.Assert.assertEquals;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.util.CELL_TYPE;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class HMLHandlerTest {

	private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"80\">"
			+ "<rect width=\"120\" height=\"80\" fill=\"red\"/></svg>";

	private Document doc;

	private String x(String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path, doc);
	}

	/** The text of every node the path selects, joined by '|'. */
	private String all(String path) throws Exception {
		NodeList l = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, doc, XPathConstants.NODESET);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getLength(); i++) sb.append(i > 0 ? "|" : "").append(l.item(i).getTextContent());
		return sb.toString();
	}

	private void finish(HMLHandler h, ByteArrayOutputStream out) throws Exception {
		h.finish();
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
	}

	private void assertPicture() throws Exception {
		byte[] png = Base64.getMimeDecoder().decode(x("/HWPML/TAIL/BINDATASTORAGE/BINDATA[@Id=//PICTURE/IMAGE/@BinItem]"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(120, img.getWidth());
		assertEquals(80, img.getHeight());
		assertEquals("9000", x("//PICTURE/SHAPEOBJECT/SIZE/@Width"));
		assertEquals("png", x("//BINDATALIST/BINITEM[@BinData=//PICTURE/IMAGE/@BinItem]/@Format"));
	}

	@Test
	public void sheetWithTitleTableAndChart() throws Exception {
		IBSheetData s = new IBSheetData("Sheet1");
		s.addColumn("name", CELL_TYPE.TEXT, 50, "Center");
		s.addColumn("qty", CELL_TYPE.INT, 40, "Left");
		s.addHeaderRow(new String[] {"Name", "Qty"}, 20);
		s.addRow(new String[] {"Kim & <Lee>", "7"}, 0);
		s.addRow(new String[] {"Park\u0001", "30"}, 0);
		s.setTitleText("Sales");
		s.setTitleAlign("Center");
		s.setExtendParam("svg", URLEncoder.encode(SVG, "UTF-8"));
		s.setExtendParam("Landscape", "false");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HMLHandler h = new HMLHandler(out);
		h.addSheet(s);
		finish(h, out);

		assertEquals("0", x("//SECTION/P[1]/TEXT/SECDEF/PAGEDEF/@Landscape"));
		assertEquals("Sales", x("//SECTION/P[1]/TEXT/CHAR"));
		assertEquals("Center", x("//PARASHAPE[@Id=//SECTION/P[1]/@ParaShape]/@Align"));
		assertEquals("1", x("count(//SECTION/P[2]/TEXT/TABLE)"));
		assertEquals("Name|Qty|Kim & <Lee>|7|Park|30", all("//TABLE/ROW/CELL//CHAR"));
		assertEquals("4000|3200", all("//TABLE/ROW[1]/CELL/@Width"));
		assertEquals("1600|700|700", all("//TABLE/ROW/CELL[1]/@Height"));
		for (int c = 1; c <= 2; c++)
			assertEquals(c == 1 ? "Center" : "Right", x("//PARASHAPE[@Id=//TABLE/ROW[3]/CELL[" + c + "]//P/@ParaShape]/@Align"));
		// header: white bold text on #4466AA, written as 0x00BBGGRR
		String head = "//CHARSHAPE[@Id=//TABLE/ROW[1]/CELL[1]//TEXT/@CharShape]";
		assertEquals("16777215", x(head + "/@TextColor"));
		assertEquals("1", x("count(" + head + "/BOLD)"));
		assertEquals("0", x("count(//CHARSHAPE[@Id=//TABLE/ROW[2]/CELL[1]//TEXT/@CharShape]/BOLD)"));
		assertEquals("11167300", x("//BORDERFILL[@Id=//TABLE/ROW[1]/CELL[1]/@BorderFill]/FILLBRUSH/WINDOWBRUSH/@FaceColor"));
		assertEquals("Solid", x("//BORDERFILL[@Id=//TABLE/ROW[2]/CELL[2]/@BorderFill]/LEFTBORDER/@Type"));
		assertEquals("1", x("count(//SECTION/P[3]/TEXT/PICTURE)"));
		assertPicture();
	}

	@Test
	public void imageWithTitle() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HMLHandler h = new HMLHandler(out);
		h.makeHMLImage(URLEncoder.encode(SVG, "UTF-8"), "Chart", null);
		finish(h, out);

		assertEquals("1", x("//PAGEDEF/@Landscape"));
		assertEquals("Chart", x("//SECTION/P[1]/TEXT/CHAR"));
		assertEquals("Center", x("//PARASHAPE[@Id=//SECTION/P[1]/@ParaShape]/@Align"));
		assertEquals("1", x("count(//SECTION/P[2]/TEXT/PICTURE)"));
		assertEquals("0", x("count(//TABLE)"));
		assertPicture();
	}
}
