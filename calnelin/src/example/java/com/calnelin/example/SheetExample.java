/*
 * Drives each writer the same way: a handler is built on a file path, and the text variants get
 * their separator or quoting set before init. write then adds fresh sheets and calls finish and
 * then close. The csv path is kept so CSVLoader can read that same file back with a comma
 * separator and double quotes. The closing POI part works on a workbook in memory that is never
 * saved; it only prints the style values IBCellStylePOI4 set.
 */
package com.calnelin.example;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.hwpml.HMLHandler;
import com.calnelin.ibsheet.poi.IBCellStylePOI4;
import com.calnelin.ibsheet.text.CSVHandler;
import com.calnelin.ibsheet.text.JsonHandler;
import com.calnelin.ibsheet.text.XMLHandler;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.Version;
import com.calnelin.ibsheetLoader.loadCSV.CSVLoader;

import java.io.File;
import java.net.URLEncoder;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes two sheets as csv, tab-separated txt, fixed-length txt, json, xml and hml into the folder
 * named on the command line, loads the csv back, prints the library versions and styles one cell.
 */
public class SheetExample {

	/**
	 * Stored URL-encoded under the "svg" extend param of each sheet built below.
	 */
	private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='100'>"
			+ "<rect x='20' y='40' width='40' height='60' fill='#4466AA'/><rect x='100' y='10' width='40' height='90' fill='#AA6644'/></svg>";

	/**
	 * Builds a new sheet on every call, so no two handlers share an IBSheetData; each data row
	 * passes 0 as its height.
	 */
	private static IBSheetData sheet(String name) throws Exception {
		IBSheetData s = new IBSheetData(name);
		s.addColumn("item", CELL_TYPE.TEXT, 60, "Left");
		s.addColumn("qty", CELL_TYPE.INT, 30, "Right");
		s.addHeaderRow(new String[] {"Item", "Qty"}, 20);
		s.addRow(new String[] {"사과", "12"}, 0);
		s.addRow(new String[] {"Pear, green", "7"}, 0);
		s.setTitleText(name + " report");
		s.setExtendParam("svg", URLEncoder.encode(SVG, "UTF-8"));
		return s;
	}

	/** Delimited text holds one sheet; the other formats get both. */
	private static void write(IBSheetHandlerInterface h) throws Exception {
		// tab and fixed are CSVHandler instances too, so all three delimited or fixed-length files
		// hold only Fruit.
		h.addSheet(sheet("Fruit"));
		if (!(h instanceof CSVHandler)) {
			h.addSheet(sheet("Stock"));
		}
		h.finish();
		h.close();
	}

	public static void main(String[] args) throws Exception {
		// With no argument the files go to "out" under the working directory; mkdirs leaves an
		// existing folder as it is.
		File dir = new File(args.length > 0 ? args[0] : "out");
		dir.mkdirs();
		String csv = new File(dir, "sheets.csv").getPath();
		write(new CSVHandler(csv));
		CSVHandler tab = new CSVHandler("txt", "UTF-8", new File(dir, "sheets.txt").getPath());
		tab.setFileSpliterTab();
		tab.init();
		write(tab);
		CSVHandler fixed = new CSVHandler("txt", "UTF-8", new File(dir, "fixed.txt").getPath());
		fixed.setFileSpliter("ColLength");
		fixed.setFileQuoteNull();
		fixed.init();
		write(fixed);
		write(new JsonHandler("UTF-8", new File(dir, "sheets.json").getPath()));
		write(new XMLHandler("UTF-8", new File(dir, "sheets.xml").getPath()));
		write(new HMLHandler(new File(dir, "sheets.hml").getPath()));

		// Reads back the file written through the first handler, with the same separator and
		// quote.
		CSVLoader loader = new CSVLoader(new File(csv), "UTF-8", ',', '"');
		loader.print();
		loader.close();
		System.out.println(Version.getVersion());

		XSSFWorkbook wb = new XSSFWorkbook();
		Cell cell = wb.createSheet("Fruit").createRow(0).createCell(0);
		CellStyle style = wb.createCellStyle();
		IBCellStylePOI4 poi = new IBCellStylePOI4();
		poi.setBorder(style, (short) 1);
		poi.setAlignment(style, (short) 2);
		cell.setCellStyle(style);
		cell.setCellValue("Fruit");
		System.out.println("Cell A1 styled: border " + style.getBorderTop() + ", alignment " + style.getAlignment());
		wb.close();
	}
}
