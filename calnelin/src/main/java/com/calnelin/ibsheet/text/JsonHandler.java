/*
 * Collects sheets into one JSON object and writes it as text on finish. Each addSheet call builds
 * a sheet object with sheetName, header, headerRows, data and dataRows. It stores that object
 * under "sheet", keyed by the count of sheets added so far, so the first sheet has key "1". The
 * JSON object and the writer are shared state: getBytes serializes the object as it stands at that
 * moment, while finish writes it through the writer and then close drops it. The ColumnType extend
 * param picks how cell keys are named, and it carries over to later sheets that don't set it.
 */
package com.calnelin.ibsheet.text;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CellUtil;
import org.json.simple.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonHandler implements IBSheetHandlerInterface {

    private List<IBSheetData> sheets;

    private String encoding;
    private String fileName;
    private OutputStream os;

    /**
     * 0 keys each cell by its column index as text, 1 by the column's save name, and 2 by what
     * CellUtil.getCidx gives for the index.
     */
    private int columnType = 0;

    private OutputStreamWriter writer = null;
    private JSONObject jsonData;

    private boolean logWrite;
    private IBSheetDown parent;

    public void setLog(boolean logWrite) {
        this.logWrite = logWrite;
    }

    public void setParent(IBSheetDown parent) {
        this.parent = parent;
    }

    /**
     * The file stream is not kept in os; it is reached and closed only through the writer that
     * init wraps around it.
     */
    public JsonHandler(String encoding, String fileName) throws Exception {
        this.encoding = encoding;
        this.fileName = fileName;
        init(new FileOutputStream(new File(fileName)));
    }

    public JsonHandler(String encoding, OutputStream out) throws Exception {
        this.encoding = encoding;
        os = out;
        init(out);
    }

    private void init(OutputStream out) throws Exception {
        writer = new OutputStreamWriter(out, encoding);
        jsonData = new JSONObject();
        sheets = new ArrayList<IBSheetData>();
    }

    public byte[] getBytes() throws Exception {
        if (jsonData != null) {
            // These bytes use the encoding field, as finish does. After finish or close this returns
            // null.
            return jsonData.toJSONString().getBytes(encoding);
        }
        return null;
    }

    public int getSheetNum() {
        return (sheets == null ? 0 : sheets.size());
    }

    public void addSheetParser(List<IBSheetDataParser> sheets) throws Exception {
        if (sheets != null) {
            for (IBSheetDataParser x : sheets) {
                addSheet(x.getSheetData());
                x.close();
                x = null;
            }
        }
    }

    public void addSheet(IBSheetData s) throws Exception {
        JSONObject sheetData = new JSONObject();
        if (sheets == null) {
            sheets = new ArrayList<IBSheetData>();
        }
        sheets.add(s);

        // A missing or empty ColumnType keeps the value left by an earlier sheet, while any value
        // other than "1" or "2" resets it to 0.
        if (s.getExtendParam("ColumnType") != null && !"".equals(s.getExtendParam("ColumnType"))) {
            if ("1".equals(s.getExtendParam("ColumnType"))) {
                columnType = 1;
            } else if ("2".equals(s.getExtendParam("ColumnType"))) {
                columnType = 2;
            } else {
                columnType = 0;
            }
        }

        sheetData.put("sheetName", s.getSheetName());

        if (s.isDownHeader()) {
            JSONObject header = new JSONObject();
            for (int i = 0; i < s.getHeaderRows(); i++) {
                JSONObject row = new JSONObject();
                // The column count comes from the save names, not from the header text, so each
                // header row has one entry per save name.
                for (int j = 0; j < s.getSaveNames().size(); j++) {
                    if (columnType == 0) {
                        row.put(String.valueOf(j), s.getHeaders(i, j));
                    } else if (columnType == 1) {
                        row.put(s.getSaveNames().get(j), s.getHeaders(i, j));
                    } else if (columnType == 2) {
                        row.put(CellUtil.getCidx(j), s.getHeaders(i, j));
                    }
                }
                // Header rows are keyed "0", "1" and so on, so headerRows below equals
                // getHeaderRows.
                header.put(String.valueOf(i), row);
            }
            sheetData.put("header", header);
            sheetData.put("headerRows", String.valueOf(header.size()));
        } else {
            sheetData.put("headerRows", "0");
            // The header key is still present, with a null value, so readers see it for every
            // sheet.
            sheetData.put("header", null);
        }

        JSONObject data = new JSONObject();
        String[] rowData = null;
        String cellText = null;
        for (int i = 0; i < s.getDataRows(); i++) {
            JSONObject row = new JSONObject();
            // In row mode each row is fetched once as an array; if it is shorter than the save
            // names, the missing columns get empty text. For example, with three save names and a
            // row of two values, column 2 is "".
            if (s.useRowMode()) {
                rowData = s.getCellArray(i);
            }
            for (int j = 0; j < s.getSaveNames().size(); j++) {
                if (s.useRowMode()) {
                    if (rowData.length > j) {
                        cellText = rowData[j];
                    } else {
                        cellText = "";
                    }
                } else {
                    cellText = s.getCellData(i, j, true);
                }
                if (columnType == 0) {
                    row.put(String.valueOf(j), cellText);
                } else if (columnType == 1) {
                    row.put(s.getSaveNames().get(j), cellText);
                } else if (columnType == 2) {
                    row.put(CellUtil.getCidx(j), cellText);
                }
            }
            // Rows are keyed by their index, so dataRows below equals getDataRows.
            data.put(String.valueOf(i), row);
        }
        sheetData.put("data", data);
        sheetData.put("dataRows", String.valueOf(data.size()));
        // The first sheet creates the shared "sheet" object; later sheets are added into it under
        // their own number.
        if (jsonData.containsKey("sheet")) {
            ((JSONObject) jsonData.get("sheet")).put(String.valueOf(getSheetNum()), sheetData);
        } else {
            JSONObject ss = new JSONObject();
            ss.put(String.valueOf(getSheetNum()), sheetData);
            jsonData.put("sheet", ss);
        }
        // The sheet is closed once its cells are copied into the JSON; the list keeps it only for
        // counting.
        s.close();
        s = null;
    }

    public void finish() throws Exception {
        if (writer != null) {
            writer.write(jsonData.toJSONString());
            writer.flush();
            writer.close();
        }
        close();
    }

    /**
     * Called without finish, this writes nothing: it closes the writer and drops the JSON, after
     * which getBytes returns null.
     */
    public void close() {
        parent = null;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                if (logWrite) {
                    e.printStackTrace();
                }
            }
        }
        if (jsonData != null) {
            jsonData = null;
        }
    }

    public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {

    }

    public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {

    }

    public void addChart(Map<String, String> extendParamMap) throws Exception {

    }

}
