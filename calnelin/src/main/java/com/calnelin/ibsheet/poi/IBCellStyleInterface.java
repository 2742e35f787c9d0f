package com.calnelin.ibsheet.poi;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;

/**
 * Sets POI cell styles from the old numeric style codes, whatever POI version is in use.
 */
public interface IBCellStyleInterface {

    void setFillPattern(CellStyle cellStyle, short style);

    void setBorder(CellStyle cellStyle, short style);

    void setAlignment(CellStyle cellStyle, short style);

    void setVerticalAlignment(CellStyle cellStyle, short style);

    void setCellType(Cell cell, int style);

    void setBoldweight(Font font, short style);

    short getBoldweight(Font font);

    short getColorIndex(short style);

    boolean isCellType(Cell cell, int style);
}
