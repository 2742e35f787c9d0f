package com.calnelin.ibsheet.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.util.CELL_TYPE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JsonXmlHandlerTest {

    private static IBSheetData sheet(String columnType, boolean rowMode, String[] row) {
        IBSheetData s = CSVHandlerTest.sheet(new String[] {"A", "B"}, row);
        s.setExtendParam("ColumnType", columnType);
        s.setUseRowMode(rowMode);
        return s;
    }

    @Test
    public void writesJsonSheets() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonHandler h = new JsonHandler("EUC-KR", out);
        h.addSheet(sheet("1", false, new String[] {"한\u0006a\u0006b\u0006c\u0006d\u0006e\u0006f", "x"}));
        h.addSheet(sheet("2", true, new String[] {"p"}));
        h.addSheet(sheet("9", false, new String[] {"q"}));
        assertEquals(3, h.getSheetNum());
        assertTrue(new String(h.getBytes(), "EUC-KR").contains("한"));
        h.finish();
        Map<?, ?> sheets = (Map<?, ?>) ((JSONObject) new JSONParser().parse(out.toString("EUC-KR"))).get("sheet");
        assertEquals("{\"a\":\"한\",\"b\":\"x\"}", get(sheets, "1", "data", "0"));
        assertEquals("{\"a\":\"A\",\"b\":\"B\"}", get(sheets, "1", "header", "0"));
        assertEquals("{\"A\":\"p\",\"B\":\"\"}", get(sheets, "2", "data", "0"));
        assertEquals("{\"0\":\"q\",\"1\":\"\"}", get(sheets, "3", "data", "0"));
        assertEquals("1", get(sheets, "3", "dataRows"));
        assertEquals("S", get(sheets, "3", "sheetName"));
    }

    private static String get(Map<?, ?> m, String... keys) {
        Object o = m;
        for (String k : keys) {
            o = ((Map<?, ?>) o).get(k);
        }
        return o instanceof JSONObject ? ((JSONObject) o).toJSONString() : String.valueOf(o);
    }

    @Test
    public void writesXmlSheets() throws Exception {
        IBSheetData s = new IBSheetData("시트");
        String[] head = new String[27];
        for (int i = 0; i < 27; i++) {
            s.addColumn("c" + i, CELL_TYPE.TEXT, 10, "");
            head[i] = "H" + i;
        }
        s.addHeaderRow(head, 0);
        s.addRow(new String[] {"값\u0001x"}, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLHandler h = new XMLHandler("euc-kr", out);
        h.addSheet(s);
        h.addSheet(CSVHandlerTest.sheet(null, new String[] {"1", "2"}));
        assertEquals(h.getXML(), new String(h.getBytes(), "EUC-KR"));
        h.finish();
        assertTrue(out.toString("EUC-KR").startsWith("<?xml version=\"1.0\" encoding=\"EUC-KR\""));
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        Element first = (Element) d.getElementsByTagName("sheet").item(0);
        assertEquals("시트", first.getAttribute("sheetName"));
        assertEquals("1", first.getAttribute("sheetNum"));
        assertEquals("Z", ((Element) first.getElementsByTagName("col").item(25)).getAttribute("excel"));
        Element col = (Element) first.getElementsByTagName("col").item(26);
        assertEquals("AA", col.getAttribute("excel"));
        assertEquals("c26", col.getAttribute("saveName"));
        assertEquals("H26", col.getTextContent());
        Element data = (Element) first.getElementsByTagName("data").item(0);
        assertEquals("1", data.getAttribute("dataRows"));
        assertEquals("값x", data.getElementsByTagName("col").item(0).getTextContent());
        assertEquals("", data.getElementsByTagName("col").item(1).getTextContent());
        Element second = (Element) d.getElementsByTagName("sheet").item(1);
        assertEquals("2", second.getAttribute("sheetNum"));
        assertEquals("0", ((Element) second.getElementsByTagName("header").item(0)).getAttribute("headerRows"));
    }

    @Test
    public void addsSheetsFromParsers() throws Exception {
        final boolean[] closed = {false};
        IBSheetDataParser p = new IBSheetDataParser() {
            public IBSheetData getSheetData() {
                return CSVHandlerTest.sheet(null, new String[] {"1", "2"});
            }

            public void close() {
                closed[0] = true;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CSVHandler h = new CSVHandler(out);
        h.addSheetParser(Arrays.asList(p));
        h.finish();
        assertEquals("\"1\",\"2\"", out.toString("UTF-8"));
        assertTrue(closed[0]);
    }
}
