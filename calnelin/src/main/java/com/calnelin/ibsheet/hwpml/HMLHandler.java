/*
 * Writes sheet data into an HML document built by HMLDocument, sending it either to a named file
 * or to a caller's stream. The first addSheet call (or an explicit init) creates the document from
 * the current font, header colour and orientation settings. Each addSheet then appends an optional
 * title line, a table of header and data rows, and an optional SVG image, in that order. finish
 * writes the whole document out, so helper must already exist from init, addSheet or makeHMLImage.
 * makeHMLImage builds a document holding only a title and an SVG image.
 */
package com.calnelin.ibsheet.hwpml;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class HMLHandler implements IBSheetHandlerInterface{

	public HMLHandler(String fileName)
	{
		this.fileName=fileName;
	}
	public HMLHandler(OutputStream os)
	{
		this.os=os;
	}

	/**
	 * Used both as the HMLDocument encoding and as the charset for URL-decoding the svg parameter.
	 */
	private String pageEncoding = "UTF-8";

	private String fileName;
	private OutputStream os;
	private String headerFontColor = "#FFFFFF";
	private String headerBackColor = "#4466AA";
	private boolean headerFontBold = true;
	private boolean isLandscape=true;
	private String fontName = "함초롬돋움";
	private short fontSize = 10;
	/**
	 * Stays null until init, addSheet or makeHMLImage creates it; close sets it back to null.
	 */
	private HMLDocument helper = null;

	private boolean logWrite;
	private IBSheetDown parent;
	public void setLog(boolean b) {
		logWrite = b;
	}
	public void setParent(IBSheetDown ibSheetDown) {
		parent = ibSheetDown;
	}

	public void setFontName(String name) {
		if(name!=null && !"".equals(name)){
			// The unspaced spelling is rewritten with a space. A null or empty name keeps the
			// current font.
			if(name.equals("맑은고딕"))name ="맑은 고딕";
			this.fontName = name;
		}
	}

	public void setFontSize(short size) {
		this.fontSize = size;
	}

	public void setLandscape(boolean isLandscape){
		this.isLandscape = isLandscape;
	}



	/**
	 * Copies the settings into the new document at call time, so the setters must run before this.
	 * The same font name and size go to both header and data cells.
	 */
	public void init() throws Exception {
		helper = new HMLDocument(pageEncoding,isLandscape);

		helper.setHeaderBgColor(this.headerBackColor);
		helper.setHeaderFontColor(this.headerFontColor);
		helper.setHeaderFontBold(this.headerFontBold);
		helper.setFontDataName(this.fontName);
		helper.setFontDataHeight(this.fontSize);
		helper.setFontHeaderName(this.fontName);
		helper.setFontHeaderHeight(this.fontSize);

		helper.makeHml();
	}

	public byte[] getBytes() throws Exception {
		return null;
	}

	public int getSheetNum() {
		return 0;
	}

	/**
	 * Each parser's data is added before that parser is closed. A null list adds nothing.
	 */
	public void addSheetParser(List<IBSheetDataParser> sheets) throws Exception {
		if(sheets!=null){

			for(IBSheetDataParser x:sheets){
				addSheet(x.getSheetData());
				x.close();
				x=null;
			}
		}
	}

	public void addSheet(IBSheetData s) throws Exception {
		// The Landscape parameter is read only when the document does not exist yet, so later
		// sheets share the first sheet's orientation.
		if(helper == null){
			// Landscape 값이 없으면 기본값(가로)을 유지
			if(s.getExtendParam("Landscape")!=null && !"".equals(s.getExtendParam("Landscape"))){
				// "true" in any case, or "1", gives landscape; any other non-empty value gives
				// portrait. An absent or empty value keeps the field as it is.
				if("true".equalsIgnoreCase(s.getExtendParam("Landscape")) || "1".equals(s.getExtendParam("Landscape")))
					isLandscape = true;
				else
					isLandscape = false;
			}
			init();
		}
		HmlDocTable tb = new HmlDocTable();
		// These are the defaults when the sheet gives no size or its getter throws.
		int rowHeight=700;
		int cellWidth=3000;
		//make header
		if (s.isDownHeader() && s.getHeaderRows() > 0) {
			for (int i = 0; i < s.getHeaderRows(); i++) {
				rowHeight=700;
				try {
					// Heights are scaled by 80, so a height of 20 gives 1600. A zero or negative
					// height, or an exception, keeps 700.
					if(s.getHeaderRowHeight(i)>0)rowHeight = (int) (s.getHeaderRowHeight(i)*80);
				} catch (Exception e) {
				}
				int rnum = tb.addHeaderRow(rowHeight);
				String cells[] = s.getHeaderArray(i);

				// The loop bound is the number of save names, not cells.length, so the header
				// array needs at least that many entries. CR and LF are removed, turning "a\r\nb"
				// into "ab".
				for (int c = 0; c < s.getSaveNames().size(); c++) {
					if(cells[c].indexOf("\r") >-1 || cells[c].indexOf("\n") >-1){
						cells[c] =CommonUtil.replace( CommonUtil.replace(cells[c],"\r",""),"\n","");
					}
				}
				tb.addCellsArray(rnum,cells);

			}
		}

		for (int i = 0; i < s.getDataRows(); i++) {
			rowHeight=700;
			try {
				if(s.getRowHeight(i)>0)rowHeight = (int) (s.getRowHeight(i)*80);
			} catch (Exception e) {
			}
			int rnum = tb.addDataRow(rowHeight);
			String cells[] = s.getCellArray(i,true);
			// Data rows get the same CR/LF removal across the whole array.
			for (int c = 0; c < cells.length; c++) {
				if(cells[c].indexOf("\r") >-1 || cells[c].indexOf("\n") >-1){
					cells[c] =CommonUtil.replace( CommonUtil.replace(cells[c],"\r",""),"\n","");
				}


			}
			tb.addCellsArray(rnum,cells);
		}
		//title
		if (s.getTitleText() != null && !"".equals(s.getTitleText()))
		{
			// The title is added before addTable, so it appears above the table in the document.
			helper.addLine(s.getTitleText(), s.getTitleAlign());
		}
		//create cell attributes (width, align)
		for (int i = 0; i < tb.getColSize(); i++) {
			cellWidth=3000;
			try {
				// The width is scaled by 80 with no positive check, so 100 gives 8000 and 0 gives
				// 0. Only an exception keeps 3000.
				cellWidth=s.getColWidth(i)*80;
			} catch (Exception e) {
			}
			tb.setCellWidth(i,cellWidth );
			CELL_TYPE c = s.getType(s.getSaveName(i));
			// FLOAT and INT columns are always right-aligned. Other columns use the sheet's column
			// align, or "Left" when that is null or empty.
			if(c==CELL_TYPE.FLOAT || c==CELL_TYPE.INT)
			{
				tb.setCellAlign(i,"Right" );
			}
			else
			{
				if(s.getColAlign(i)!=null && !"".equals( s.getColAlign(i) ))
				{
					tb.setCellAlign(i,s.getColAlign(i) );
				}
				else
				{
					tb.setCellAlign(i,"Left" );
				}

			}
		}
		// The table is added after the title line, so it follows the title in the document.
		helper.addTable(tb);
		try
		{
			String svg = s.getExtendParam("svg");
			// Any exception from decoding or adding the image is swallowed, so the sheet's table
			// stays in the document either way.
			if(!"".equals(svg))
			{
				// The value is URL-decoded with pageEncoding, every "undefined" becomes "100", and
				// the image is added at scale 1.0.
				svg =CommonUtil.replace( URLDecoder.decode(svg,pageEncoding),"undefined","100" );
				helper.addSvgImage(svg,1.0);
			}
		}
		catch(Exception e)
		{

		}


	}

	/**
	 * fileName takes precedence over os. The file stream is closed in finally even if writing
	 * fails, while the caller's stream is left open.
	 */
	public void finish() throws Exception {
		if (fileName != null) {
			FileOutputStream fos = new FileOutputStream(new File(fileName));
			try {
				helper.toStream(fos);
			} finally {
				fos.close();
			}
		}else if(os!=null){
			helper.toStream(os);
		}
	}

	/**
	 * Only drops references; nothing is written here.
	 */
	public void close() {
		parent = null;
		if (helper != null) {
			helper=null;
		}
	}

    public void makeHMLImage(String svg,String titleText,String titleAlign) throws Exception
    {
	    if(helper == null){
	    	// Unlike init, this document gets no header colour or font settings.
	    	helper = new HMLDocument(pageEncoding,isLandscape);
	    	helper.makeHml();
	    }

	    if(titleText!=null && !"".equals(titleText))
	    {
	    	// A missing align defaults to "center".
	    	if(titleAlign==null || "".equals(titleAlign))titleAlign="center";
	    	helper.addLine(titleText, titleAlign);
	    }

        svg = URLDecoder.decode(svg,pageEncoding).replace("undefined", "100");
        helper.addSvgImage(svg,1.0);
    }

    public void addChart(String str, Map<String, String> extendParamMap) throws Exception {

	}

    public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {

	}

    public void addChart(Map<String, String> map) throws Exception {

	}

}
