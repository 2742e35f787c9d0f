package com.calnelin.ibsheet.text;

import static org.junit.Assert.assertEquals;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.hwpml.HMLHandler;
import com.calnelin.ibsheet.util.CELL_TYPE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

public class CSVHandlerTest {

    static IBSheetData sheet(String[] header, String[]... rows) {
        IBSheetData s = new IBSheetData("S");
        s.addColumn("a", CELL_TYPE.TEXT, 50, "Left");
        s.addColumn("b", CELL_TYPE.INT, 30, "Right");
        if (header != null) {
            s.addHeaderRow(header, 0);
        }
        for (String[] r : rows) {
            s.addRow(r, 0);
        }
        return s;
    }

    /** Writes one sheet; spliter null keeps the default comma, "ColLength" drops the quotes. */
    private String write(String fileType, String spliter, IBSheetData s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CSVHandler h = new CSVHandler(fileType, "UTF-8", out);
        if ("\t".equals(spliter)) {
            h.setFileSpliterTab();
        } else if (spliter != null) {
            h.setFileSpliter(spliter);
        }
        if ("ColLength".equals(spliter)) {
            h.setFileQuoteNull();
        }
        h.init();
        h.addSheet(s);
        h.finish();
        return out.toString("UTF-8");
    }

    @Test
    public void writesDelimitedText() throws Exception {
        String[] head = {"A", "B"};
        assertEquals("\"A\",\"B\"\r\n\"1\",\"x\"\"y\"\r\n\"2\",\"z\"",
                write(null, null, sheet(head, new String[] {"1", "x\"y"}, new String[] {"2", "z"})));
        assertEquals("\"A\"|\"|B\"\r\n\"1\"|\"|2\"", write(null, "||", sheet(head, new String[] {"1", "2"})));
        assertEquals("\"A\"\t\"B\"\r\n\"1\"\t\"2\"", write(null, "\t", sheet(head, new String[] {"1", "2"})));
        String seven = "v\u0006a\u0006b\u0006c\u0006d\u0006e\u0006f";
        assertEquals("\"v\",\"a\r\nb\"", write("csv", null, sheet(null, new String[] {seven, "a\r\nb"})));
        assertEquals("\"v\",\"a b\"", write("txt", null, sheet(null, new String[] {seven, "a\r\nb"})));
    }

    @Test(timeout = 10000)
    public void writesFixedLengthText() throws Exception {
        IBSheetData s = sheet(new String[] {"A", "B"}, new String[] {"ab", "cdef"});
        s.setColLengthStr("4,3");
        assertEquals("A   B  \r\nab  cdef", write(null, "ColLength", s));

        s = sheet(new String[] {"A", "B"}, new String[] {"ab", "cdef"});
        s.setColLengthStr("4,3");
        s.setCutText(true);
        s.setFillRight(false);
        s.setEmptyChar("0*");
        assertEquals("000A00B\r\n00abcde", write(null, "ColLength", s));

        s = sheet(new String[] {"A", "B"}, new String[] {"가", "xyz"}, new String[] {"abc", "1"});
        assertEquals("A   B   \r\n가  xyz \r\nabc 1   ", write(null, "ColLength", s));
        s = sheet(null, new String[] {"가", "xyz"}, new String[] {"abc", "1"});
        s.setColLength2Byte(false);
        assertEquals("가   xyz \r\nabc 1   ", write(null, "ColLength", s));

        s = sheet(new String[] {"A", "B"});
        s.setColLengthStr("2,3");
        assertEquals("A B  \r\n", write(null, "ColLength", s)); // header without data rows
        s = sheet(null, new String[] {"abc", "x"});
        s.setColLengthStr("4,1");
        s.setCutText(true);
        s.setEmptyChar("가");
        assertEquals("abcx", write(null, "ColLength", s)); // a wide fill character can't fit
    }

    @Test
    public void closesTheFilesItOpens() throws Exception {
        File fd = new File("/proc/self/fd"), f = File.createTempFile("sheet", ".csv");
        Assume.assumeTrue(fd.isDirectory());
        f.deleteOnExit();
        new File(f.getPath() + ".hml").deleteOnExit();
        for (int i = 0, before = 0; i < 2; i++, before = fd.list().length) { // round 0 loads the classes
            CSVHandler h = new CSVHandler(f.getPath());
            h.addSheet(sheet(null, new String[] {"1", "2"}));
            h.finish();
            HMLHandler m = new HMLHandler(f.getPath() + ".hml");
            m.addSheet(sheet(null, new String[] {"1", "2"}));
            m.finish();
            if (i == 1) assertEquals(before, fd.list().length);
        }
        assertEquals("\"1\",\"2\"", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }
}
