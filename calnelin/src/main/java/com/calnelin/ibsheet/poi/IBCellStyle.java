/*
 * Implements IBCellStyleInterface by calling the short- and int-parameter CellStyle, Cell and Font
 * methods through reflection, so the numeric style codes pass straight through to POI. The
 * constructor looks the Method objects up once into static fields shared by every instance. Each
 * method then invokes its Method and prints any exception instead of throwing it.
 */
package com.calnelin.ibsheet.poi;

import java.lang.reflect.Method;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;

public class IBCellStyle implements IBCellStyleInterface {
	static Method setFillPattern = null;
    static Method setBorderRight;
    static Method setBorderLeft;
    static Method setBorderTop;
    static Method setBorderBottom;
    static Method setAlignment;
    static Method setVerticalAlignment;
    static Method setCellType;
    static Method setBoldweight;
    static Method getBoldweight;
    static Method getCellType;


	public IBCellStyle(){

		// resolve the short/int based POI methods reflectively
		try {
			// The class lock makes a second thread wait until every method is looked up
			synchronized (IBCellStyle.class) {
				// setFillPattern serves as the marker that the lookup has already run, so later
				// constructions skip it.
				if(setFillPattern == null){
					setFillPattern = CellStyle.class.getMethod("setFillPattern", short.class);
					setBorderRight = CellStyle.class.getMethod("setBorderRight", short.class);
					setBorderLeft = CellStyle.class.getMethod("setBorderLeft", short.class);
					setBorderTop = CellStyle.class.getMethod("setBorderTop", short.class);
					setBorderBottom = CellStyle.class.getMethod("setBorderBottom", short.class);
					setAlignment = CellStyle.class.getMethod("setAlignment", short.class);
					setVerticalAlignment = CellStyle.class.getMethod("setVerticalAlignment", short.class);
					setCellType = Cell.class.getMethod("setCellType", int.class);
					getCellType = Cell.class.getMethod("getCellType");
					setBoldweight = Font.class.getMethod("setBoldweight", short.class);
					getBoldweight = Font.class.getMethod("getBoldweight");

				}
			}
		} catch (Exception e) {
			// A failed lookup is only printed. Calls using a Method left null then throw inside
			// their own try and are printed there too.
			e.printStackTrace();
		}

	}


	public void setFillPattern(CellStyle cellStyle, short style) {

		try {
			setFillPattern.invoke(cellStyle, style);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBorder(CellStyle cellStyle, short style) {

		try {
			// The same code is applied to all four sides in turn. If one invocation throws, the
			// sides after it are left unchanged.
			setBorderRight.invoke(cellStyle, style);
			setBorderLeft.invoke(cellStyle, style);
			setBorderTop.invoke(cellStyle, style);
			setBorderBottom.invoke(cellStyle, style);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAlignment(CellStyle cellStyle, short style) {

		try {
			setAlignment.invoke(cellStyle, style);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setVerticalAlignment(CellStyle cellStyle, short style ) {

		try {
			setVerticalAlignment.invoke(cellStyle, style);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setCellType(Cell cell, int style) {

		try {
			setCellType.invoke(cell, style);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void setBoldweight(Font font, short style) {
		try
		{
			setBoldweight.invoke(font, style);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	public short getBoldweight(Font font)
	{
		try
		{
			// Unboxes the Short result. On any failure the method falls through and returns -1.
			return (Short) getBoldweight.invoke(font);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return -1;
	}


	public short getColorIndex(short style )
	{
		// 102 -> black, 101 -> white
		if(style == 102) return 8;
		if(style == 101) return 9;

		// Any code other than 102 or 101 gives -1.
		return -1;
	}


	public boolean isCellType(Cell cell, int style)
	{
		try
		{
			// The boxed Integer is unboxed for the comparison. A mismatch or a failed invocation
			// gives false.
			if(((Integer) getCellType.invoke(cell)) == style) return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

}
