/*
 * Checks that the numeric-code adapter hands codes straight to POI's short-returning getters.
 * Values are read back by reflection because those getters return enums in POI 4.
 */
package com.calnelin.ibsheet.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

/**
 * Runs on POI 3.14 only (the surefire execution "poi3"): its getters return the numeric codes.
 */
public class IBCellStyleTest {

    /**
     * Calls a no-argument getter by name and returns the boxed result, so a short code only equals
     * a (short) literal.
     */
    private static Object get(Object o, String getter) throws Exception {
        return o.getClass().getMethod(getter).invoke(o);
    }

    @Test
    public void callsNumericStyleMethods() throws Exception {
        IBCellStyleInterface st = new IBCellStyle();
        Workbook wb = new HSSFWorkbook();
        CellStyle cs = wb.createCellStyle();
        st.setFillPattern(cs, (short) 1);
        st.setBorder(cs, (short) 1);
        st.setAlignment(cs, (short) 3);
        st.setVerticalAlignment(cs, (short) 2);
        assertEquals((short) 1, get(cs, "getFillPattern"));
        // A single setBorder call must set all four sides to the same code.
        for (String side : new String[] {"Left", "Right", "Top", "Bottom"}) {
            assertEquals((short) 1, get(cs, "getBorder" + side));
        }
        assertEquals((short) 3, get(cs, "getAlignment"));
        assertEquals((short) 2, get(cs, "getVerticalAlignment"));
        Font f = wb.createFont();
        st.setBoldweight(f, (short) 700);
        assertEquals(700, st.getBoldweight(f));
        Cell c = wb.createSheet().createRow(0).createCell(0);
        st.setCellType(c, 1);
        assertEquals(1, get(c, "getCellType"));
        assertTrue(st.isCellType(c, 1));
        assertEquals(8, st.getColorIndex((short) 102));
        // Code 1 has no colour mapping and gives -1, while 102 maps to 8 as in the POI 4 adapter.
        assertEquals(-1, st.getColorIndex((short) 1));
    }
}
