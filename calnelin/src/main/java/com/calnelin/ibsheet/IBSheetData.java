package com.calnelin.ibsheet;

import com.calnelin.ibsheet.util.CELL_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One sheet: its columns, header rows, data rows and options, filled by the caller and read by
 * the handlers.
 */
public class IBSheetData {

    private String sheetName;
    private List<String> saveNames = new ArrayList<String>();
    private Map<String, CELL_TYPE> types = new HashMap<String, CELL_TYPE>();
    private List<Integer> colWidths = new ArrayList<Integer>();
    private List<String> colAligns = new ArrayList<String>();
    private List<String[]> headers = new ArrayList<String[]>();
    private List<Double> headerHeights = new ArrayList<Double>();
    private List<String[]> rows = new ArrayList<String[]>();
    private List<Double> rowHeights = new ArrayList<Double>();
    private Map<String, String> extendParams = new HashMap<String, String>();

    private boolean rowMode = false;
    private boolean downHeader = true;
    private String titleText;
    private String titleAlign;
    private String colLengthStr;
    private boolean colLength2Byte = true;
    private String emptyChar;
    private boolean fillRight = true;
    private boolean cutText = false;

    public IBSheetData(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void addColumn(String saveName, CELL_TYPE type, int width, String align) {
        saveNames.add(saveName);
        types.put(saveName, type);
        colWidths.add(width);
        colAligns.add(align);
    }

    public List<String> getSaveNames() {
        return saveNames;
    }

    public String getSaveName(int col) {
        return saveNames.get(col);
    }

    public CELL_TYPE getType(String saveName) {
        return types.get(saveName);
    }

    public int getColWidth(int col) {
        return colWidths.get(col);
    }

    public String getColAlign(int col) {
        return colAligns.get(col);
    }

    /** A height of 0 means none is known. */
    public void addHeaderRow(String[] cells, double height) {
        headers.add(cells);
        headerHeights.add(height);
    }

    public void addRow(String[] cells, double height) {
        rows.add(cells);
        rowHeights.add(height);
    }

    public int getHeaderRows() {
        return headers.size();
    }

    public String[] getHeaderArray(int row) {
        return headers.get(row);
    }

    public String getHeaders(int row, int col) {
        String[] r = headers.get(row);
        return col < r.length ? r[col] : "";
    }

    public double getHeaderRowHeight(int row) {
        return headerHeights.get(row);
    }

    public int getDataRows() {
        return rows.size();
    }

    /** The live list of data rows. */
    public List<String[]> getCellArray() {
        return rows;
    }

    public String[] getCellArray(int row) {
        return rows.get(row);
    }

    /**
     * With text true, a value made of seven parts split by char 0x06 gives its first part.
     */
    public String[] getCellArray(int row, boolean text) {
        String[] r = rows.get(row);
        if (!text) {
            return r;
        }
        String[] ret = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            ret[i] = getText(r[i]);
        }
        return ret;
    }

    /** Gives "" past the end of a short row. */
    public String getCellData(int row, int col, boolean text) {
        String[] r = rows.get(row);
        if (col >= r.length) {
            return "";
        }
        return text ? getText(r[col]) : r[col];
    }

    private String getText(String v) {
        if (v != null && v.split("\u0006", -1).length == 7) {
            return v.substring(0, v.indexOf("\u0006"));
        }
        return v;
    }

    public double getRowHeight(int row) {
        return rowHeights.get(row);
    }

    public void setUseRowMode(boolean rowMode) {
        this.rowMode = rowMode;
    }

    public boolean useRowMode() {
        return rowMode;
    }

    public void setDownHeader(boolean downHeader) {
        this.downHeader = downHeader;
    }

    public boolean isDownHeader() {
        return downHeader;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleAlign(String titleAlign) {
        this.titleAlign = titleAlign;
    }

    public String getTitleAlign() {
        return titleAlign;
    }

    /** Column lengths for fixed-length text, e.g. "10,5,8". */
    public void setColLengthStr(String colLengthStr) {
        this.colLengthStr = colLengthStr;
    }

    public String getColLengthStr() {
        return colLengthStr;
    }

    /** The col-th entry of the column lengths, null past the end. */
    public String getColLength(int col) {
        if (colLengthStr == null) {
            return null;
        }
        String[] lengths = colLengthStr.split(",");
        return col < lengths.length ? lengths[col].trim() : null;
    }

    public void setColLength2Byte(boolean colLength2Byte) {
        this.colLength2Byte = colLength2Byte;
    }

    public boolean isColLength2Byte() {
        return colLength2Byte;
    }

    public void setEmptyChar(String emptyChar) {
        this.emptyChar = emptyChar;
    }

    public String getEmptyChar() {
        return emptyChar;
    }

    public void setFillRight(boolean fillRight) {
        this.fillRight = fillRight;
    }

    public boolean isFillRight() {
        return fillRight;
    }

    public void setCutText(boolean cutText) {
        this.cutText = cutText;
    }

    public boolean isCutText() {
        return cutText;
    }

    public void setExtendParam(String name, String value) {
        extendParams.put(name, value);
    }

    public String getExtendParam(String name) {
        return extendParams.get(name);
    }

    /** Drops the rows. */
    public void close() {
        headers.clear();
        rows.clear();
    }
}
