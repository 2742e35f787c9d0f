/*
 * Builds a DOM document with an IBSheet root, adds one sheet element per addSheet call, and turns
 * it into text with a Transformer. init creates the writer, the sheet list and the document.
 * addSheet copies header and data cells into row and col elements, then closes the sheet data.
 * getXML serializes the current document to a string, which getBytes encodes and finish writes
 * through the writer before close drops the document. After close, getXML returns "" and getBytes
 * returns null.
 */
package com.calnelin.ibsheet.text;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLHandler implements IBSheetHandlerInterface {

    private List<IBSheetData> sheets;

    private String encoding;
    private String fileName;
    private OutputStream os;

    private DocumentBuilderFactory df;
    private DocumentBuilder db;
    private Document xmlDoc;

    private TransformerFactory tf;
    private Transformer transformer;

    private OutputStreamWriter writer = null;
    private boolean logWrite;
    private IBSheetDown parent;

    public void setLog(boolean logWrite) {
        this.logWrite = logWrite;
    }

    public void setParent(IBSheetDown parent) {
        this.parent = parent;
    }

    /**
     * The file stream is not kept in os; it is reached and closed only through the writer.
     */
    public XMLHandler(String encoding, String fileName) throws Exception {
        this.encoding = encoding;
        this.fileName = fileName;
        init(new FileOutputStream(new File(fileName)));
    }

    public XMLHandler(String encoding, OutputStream out) throws Exception {
        this.encoding = encoding;
        os = out;
        init(out);
    }

    private void init(OutputStream out) throws Exception {
        writer = new OutputStreamWriter(out, encoding);
        sheets = new ArrayList<IBSheetData>();
        df = DocumentBuilderFactory.newInstance();
        db = df.newDocumentBuilder();
        xmlDoc = db.newDocument();
        xmlDoc.setXmlVersion("1.0");
        xmlDoc.setXmlStandalone(true);
        // The root is made once here; addSheet finds it again by tag name.
        Element el = xmlDoc.createElement("IBSheet");
        xmlDoc.appendChild(el);
    }

    public byte[] getBytes() throws Exception {
        if (xmlDoc != null) {
            return getXML().getBytes(encoding);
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
        Element sheet = xmlDoc.createElement("sheet");
        if (sheets == null) {
            sheets = new ArrayList<IBSheetData>();
        }
        sheets.add(s);

        sheet.setAttribute("sheetName", s.getSheetName());
        // The number is the count after this sheet is added, so the first sheet gets "1".
        sheet.setAttribute("sheetNum", String.valueOf(getSheetNum()));

        // Both elements are always appended to the sheet; when headers are not downloaded the
        // header element stays empty with headerRows "0".
        Element header = xmlDoc.createElement("header");
        Element data = xmlDoc.createElement("data");
        if (s.isDownHeader()) {

            for (int i = 0; i < s.getHeaderRows(); i++) {
                Element row = xmlDoc.createElement("row");
                row.setAttribute("id", String.valueOf(i));
                for (int j = 0; j < s.getSaveNames().size(); j++) {
                    Element col = xmlDoc.createElement("col");
                    col.setAttribute("id", String.valueOf(j));
                    // Each col carries the column index, the value CellUtil.getCidx gives for that
                    // index, and the save name, and its text passes through CommonUtil.getXmlStr.
                    col.setAttribute("excel", CellUtil.getCidx(j));
                    col.setAttribute("saveName", s.getSaveNames().get(j));
                    col.setTextContent(CommonUtil.getXmlStr(s.getHeaders(i, j)));
                    row.appendChild(col);
                }
                header.appendChild(row);
            }
            header.setAttribute("headerRows", String.valueOf(s.getHeaderRows()));
        } else {
            header.setAttribute("headerRows", "0");
        }

        String[] rowData = null;
        String cellText = null;
        for (int i = 0; i < s.getDataRows(); i++) {
            Element row = xmlDoc.createElement("row");
            row.setAttribute("id", String.valueOf(i));
            // In row mode each row is fetched once; columns past the end of the array get empty
            // text. For example, with three save names and a two-value row, col 2 is empty.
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
                Element col = xmlDoc.createElement("col");
                col.setAttribute("id", String.valueOf(j));
                col.setAttribute("excel", CellUtil.getCidx(j));
                col.setAttribute("saveName", s.getSaveNames().get(j));
                col.setTextContent(CommonUtil.getXmlStr(cellText));
                row.appendChild(col);
            }
            data.appendChild(row);
        }
        // dataRows comes from getDataRows, which matches the number of row elements because each
        // index makes one row.
        data.setAttribute("dataRows", String.valueOf(s.getDataRows()));

        sheet.appendChild(header);
        sheet.appendChild(data);
        // The sheet is closed once its cells are copied into the document; the list keeps it only
        // for counting.
        s.close();
        s = null;

        Element root = null;
        // If the root is no longer there, a new IBSheet root is made so the sheet still has a
        // parent.
        if (xmlDoc.getElementsByTagName("IBSheet").getLength() > 0) {
            root = (Element) xmlDoc.getElementsByTagName("IBSheet").item(0);
        } else {
            root = xmlDoc.createElement("IBSheet");
            xmlDoc.appendChild(root);
        }
        root.appendChild(sheet);
    }

    /**
     * The whole document is serialized and written in one call, and close then drops it, so
     * nothing can be added after this.
     */
    public void finish() throws Exception {
        if (writer != null) {
            writer.write(getXML());
            writer.flush();
            writer.close();
        }
        close();
    }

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
        if (xmlDoc != null) {
            xmlDoc = null;
        }
    }

    public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {

    }

    public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {

    }

    public void addChart(Map<String, String> extendParamMap) throws Exception {

    }

    /**
     * This serializes the document as it stands, so it can be called before finish to see the
     * sheets added so far.
     */
    public String getXML() throws Exception {
        if (xmlDoc != null) {
            return toString(xmlDoc);
        }
        return "";
    }

    /**
     * A new factory and transformer are made on each call, and the fields only hold the latest
     * ones.
     */
    private Transformer getTr() throws Exception {
        tf = TransformerFactory.newInstance();
        transformer = tf.newTransformer();
        // The declared encoding is the uppercased encoding field. finish writes through a writer
        // with the same encoding, and getBytes encodes with it, so the declaration matches the bytes.
        transformer.setOutputProperty("encoding", encoding.toUpperCase());
        // The standalone output property is set to "no" here.
        transformer.setOutputProperty("standalone", "no");
        return transformer;
    }

    /**
     * The local writer shadows the field, so serializing never touches the output stream.
     */
    private String toString(Document doc) throws Exception {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        Transformer tf = getTr();
        tf.transform(domSource, result);
        return writer.toString();
    }

}
