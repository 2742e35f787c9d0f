package com.calnelin.ibsheet.hwpml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One table of an HMLDocument: its rows in order (header or data, height in HWPUNIT, cell texts)
 * and each column's width and alignment.
 */
public class HmlDocTable {

	List<String[]> cells = new ArrayList<String[]>();
	List<Integer> heights = new ArrayList<Integer>();
	List<Boolean> headers = new ArrayList<Boolean>();
	Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
	Map<Integer, String> aligns = new HashMap<Integer, String>();

	public int addHeaderRow(int height) {
		return addRow(height, true);
	}

	public int addDataRow(int height) {
		return addRow(height, false);
	}

	private int addRow(int height, boolean header) {
		cells.add(new String[0]);
		heights.add(height);
		headers.add(header);
		return cells.size() - 1;
	}

	public void addCellsArray(int row, String[] cells) {
		this.cells.set(row, cells == null ? new String[0] : cells);
	}

	/** The largest cell count of any row. */
	public int getColSize() {
		int n = 0;
		for (String[] r : cells) n = Math.max(n, r.length);
		return n;
	}

	public void setCellWidth(int col, int width) {
		widths.put(col, width);
	}

	/** "Left", "Right" or "Center", in any case. */
	public void setCellAlign(int col, String align) {
		aligns.put(col, align);
	}
}
