package com.calnelin.ibsheet.util;

public final class CellUtil {

    /**
     * The spreadsheet column letters of a 0-based column: 0 is A, 25 is Z, 26 is AA.
     */
    public static String getCidx(int col) {
        String ret = "";
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            ret = (char) ('A' + (n - 1) % 26) + ret;
        }
        return ret;
    }
}
