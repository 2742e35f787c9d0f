/*
 * Checks that the POI 4 adapter turns numeric fill, border, alignment, font-weight, colour and
 * cell-type codes into POI values. It sets each code through the interface and reads the result
 * back from a real HSSF style, font or cell. Each test builds its own in-memory workbook and
 * closes it at the end.
 */
package com.calnelin.ibsheet.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class IBCellStylePOI4Test {

    /**
     * Typed as the interface that the numeric-code adapter test also drives, so only interface
     * methods are used.
     */
    private final IBCellStyleInterface st = new IBCellStylePOI4();

    @Test
    public void mapsStyleCodes() throws Exception {
        Workbook wb = new HSSFWorkbook();
        CellStyle cs = wb.createCellStyle();
        st.setFillPattern(cs, (short) 1);
        assertEquals(FillPatternType.SOLID_FOREGROUND, cs.getFillPattern());
        st.setFillPattern(cs, (short) 0);
        assertEquals(FillPatternType.NO_FILL, cs.getFillPattern());
        st.setBorder(cs, (short) 1);
        assertEquals(BorderStyle.THIN, cs.getBorderLeft());
        assertEquals(BorderStyle.THIN, cs.getBorderBottom());
        // Code 2 leaves the top border at NONE, unlike code 1, which gives THIN.
        st.setBorder(cs, (short) 2);
        assertEquals(BorderStyle.NONE, cs.getBorderTop());
        // Code i must give h[i]: codes 0, 1 and 4 give LEFT, 2 CENTER, 3 RIGHT and 5 JUSTIFY;
        // vertical codes 0 to 4 give TOP, CENTER, BOTTOM, JUSTIFY and CENTER.
        HorizontalAlignment[] h = {HorizontalAlignment.LEFT, HorizontalAlignment.LEFT, HorizontalAlignment.CENTER,
            HorizontalAlignment.RIGHT, HorizontalAlignment.LEFT, HorizontalAlignment.JUSTIFY};
        VerticalAlignment[] v = {VerticalAlignment.TOP, VerticalAlignment.CENTER, VerticalAlignment.BOTTOM,
            VerticalAlignment.JUSTIFY, VerticalAlignment.CENTER};
        for (short i = 0; i < h.length; i++) {
            st.setAlignment(cs, i);
            assertEquals(h[i], cs.getAlignment());
        }
        for (short i = 0; i < v.length; i++) {
            st.setVerticalAlignment(cs, i);
            assertEquals(v[i], cs.getVerticalAlignment());
        }
        Font f = wb.createFont();
        st.setBoldweight(f, (short) 700);
        assertEquals(700, st.getBoldweight(f));
        // Weight 400 clears bold and still reads back as 400, so both 700 and 400 round-trip.
        st.setBoldweight(f, (short) 400);
        assertFalse(f.getBold());
        assertEquals(400, st.getBoldweight(f));
        assertEquals(8, st.getColorIndex((short) 102));
        assertEquals(9, st.getColorIndex((short) 101));
        // A code with no colour mapping, such as 7, gives -1.
        assertEquals(-1, st.getColorIndex((short) 7));
        wb.close();
    }

    @Test
    public void mapsCellTypeCodes() throws Exception {
        Workbook wb = new HSSFWorkbook();
        Cell c = wb.createSheet().createRow(0).createCell(0);
        // The array index is the cell-type code. Slot 2 is null so the loop skips it, and that
        // code is checked below through a formula.
        CellType[] t = {CellType.NUMERIC, CellType.STRING, null, CellType.BLANK, CellType.BOOLEAN, CellType.ERROR};
        for (int i = 0; i < t.length; i++) {
            if (t[i] != null) {
                st.setCellType(c, i);
                assertEquals(t[i], c.getCellType());
                assertTrue(st.isCellType(c, i));
            }
        }
        c.setCellFormula("1+1");
        // A formula cell answers to code 2 and no longer to code 0.
        assertTrue(st.isCellType(c, 2));
        assertFalse(st.isCellType(c, 0));
        wb.close();
    }
}
