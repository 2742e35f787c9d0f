/*
 * Implements IBCellStyleInterface without reflection, translating each numeric code into a POI
 * enum and calling the enum-based setter or getter directly. Every method falls back to a fixed
 * default for codes it does not map.
 */
package com.calnelin.ibsheet.poi;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

// maps the legacy short/int style codes onto the POI 4 enums
public class IBCellStylePOI4 implements IBCellStyleInterface {

	public void setFillPattern(CellStyle cellStyle, short style) {
		// Only 1 gives a solid fill; every other code, including 0, gives no fill.
		FillPatternType fillPatternType = FillPatternType.NO_FILL;
		if(style == 1) fillPatternType = FillPatternType.SOLID_FOREGROUND;
		cellStyle.setFillPattern(fillPatternType);
	}

	public void setBorder(CellStyle cellStyle, short style) {
		BorderStyle borderStyle = BorderStyle.NONE;
		// 1 sets thin borders on all four sides; any other code removes them.
		if(style == 1) borderStyle = BorderStyle.THIN;
		cellStyle.setBorderRight(borderStyle);
		cellStyle.setBorderLeft(borderStyle);
		cellStyle.setBorderTop(borderStyle);
		cellStyle.setBorderBottom(borderStyle);
	}

	public void setAlignment(CellStyle cellStyle, short style) {

		// 3 gives right, 2 center and 5 justify; any other code, such as 1, gives left.
		HorizontalAlignment hAlignment = HorizontalAlignment.LEFT;
		if(style == 3) hAlignment = HorizontalAlignment.RIGHT;
		else if(style == 2) hAlignment = HorizontalAlignment.CENTER;
		else if(style == 5) hAlignment = HorizontalAlignment.JUSTIFY;

		cellStyle.setAlignment(hAlignment);
	}

	public void setVerticalAlignment(CellStyle cellStyle, short style) {
		// 0 gives top, 2 bottom and 3 justify; 1 and any unmapped code give center.
		VerticalAlignment vAlignment = VerticalAlignment.CENTER;
		if(style == 0) vAlignment = VerticalAlignment.TOP;
		else if(style == 2) vAlignment = VerticalAlignment.BOTTOM;
		else if(style == 3) vAlignment = VerticalAlignment.JUSTIFY;

		cellStyle.setVerticalAlignment(vAlignment);
	}

	public void setCellType(Cell cell, int style) {
		CellType cellType = CellType.BLANK;

		// 0 numeric, 1 string, 2 formula, 4 boolean, 5 error; anything else, such as 3, gives
		// blank.
		if(style == 2) cellType = CellType.FORMULA;
		else if(style == 0) cellType = CellType.NUMERIC;
		else if(style == 1) cellType = CellType.STRING;
		else if(style == 5) cellType = CellType.ERROR;
		else if(style == 4) cellType = CellType.BOOLEAN;

		cell.setCellType(cellType);
	}

	public void setBoldweight(Font font, short style) {
		// Only exactly 700 turns bold on, so 400 or 800 both give non-bold.
		font.setBold(style == 700);
	}

	public short getBoldweight(Font font) {
		// Returns 700 or 400, which setBoldweight maps back to the same bold state.
		return font.getBold() ? (short) 700 : (short) 400;
	}

	public short getColorIndex(short style) {
		// 102 gives the black palette index and 101 the white one; any other code gives -1.
		if(style == 102) return HSSFColor.HSSFColorPredefined.BLACK.getIndex();
		if(style == 101) return HSSFColor.HSSFColorPredefined.WHITE.getIndex();

		return -1;
	}

	public boolean isCellType(Cell cell, int style) {
		CellType cellType = CellType.BLANK;
		// Uses the same code table as setCellType, so an unmapped code matches only blank cells.
		if(style == 2) cellType = CellType.FORMULA;
		else if(style == 0) cellType = CellType.NUMERIC;
		else if(style == 1) cellType = CellType.STRING;
		else if(style == 5) cellType = CellType.ERROR;
		else if(style == 4) cellType = CellType.BOOLEAN;

		if(cell.getCellType() == cellType) return true;
		return false;
	}

}
