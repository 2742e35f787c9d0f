package com.calnelin.ibsheet.text;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.utility.ib_csv.CSVWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSVHandler implements IBSheetHandlerInterface {

    private String fileType = "csv";
    private List<IBSheetData> sheets;
    private String encoding = "UTF-8";
    private String fileName;
    private OutputStream os;

    private CSVWriter csv = null;
    private OutputStreamWriter writer = null;
    private ByteArrayOutputStream baos = null;

    private char csvSpliter = ',';
    private String csvFullSpliter = ",";
    private String csvFullSpliterBehind = "";
    private int csvSpliterLen = 1;
    private char csvQuote = '\"';
    private char csvEscape = '\"';
    private String csvLine = "\r\n";

    private boolean useColDelim = true;
    private boolean chkFullSize = true;
    private boolean autoLength = false;
    private boolean appendRight = true;
    private String emptyChar = " ";
    private boolean cutText = false;
    private boolean logWrite;

    private IBSheetDown parent;

    public void setLog(boolean logWrite) {
        this.logWrite = logWrite;
    }

    public void setParent(IBSheetDown parent) {
        this.parent = parent;
    }

    public CSVHandler(String fileName) throws Exception {
        this(null, null, new FileOutputStream(new File(fileName)), true);
        this.fileName = fileName;
    }

    public CSVHandler(String fileType, String encoding, String fileName) throws Exception {
        this(fileType, encoding, new FileOutputStream(new File(fileName)), true);
        this.fileName = fileName;
    }

    public CSVHandler(String fileType, String encoding, OutputStream out) throws Exception {
        this(fileType, encoding, out, true);
    }

    public CSVHandler(OutputStream out) throws Exception {
        this(null, null, out, true);
    }

    public CSVHandler(String fileType, String encoding, OutputStream out, boolean useStream) throws Exception {
        if (fileType != null && !"".equals(fileType)) {
            this.fileType = fileType;
        }
        if (encoding != null && !"".equals(encoding)) {
            this.encoding = encoding;
        }
        os = out;
        if (useStream == true) {
            baos = new ByteArrayOutputStream();
            init();
        } else {
            init();
        }
    }

    public void init() throws Exception {
        if (baos != null) {
            writer = new OutputStreamWriter(baos, encoding);
        } else {
            writer = new OutputStreamWriter(os, encoding);
        }
    	csv = new CSVWriter(writer, csvSpliter, csvQuote, csvEscape, csvLine);
    }

    public void setFileSpliter(char fileSpliter) {
        csvSpliter = fileSpliter;
        csvFullSpliter = String.valueOf(csvSpliter);
        csvFullSpliterBehind = "";
        csvSpliterLen = 1;
    }

    public void setFileSpliter(String fileSpliter) {
        csvSpliter = fileSpliter.charAt(0);
        csvFullSpliter = fileSpliter;
        char[] temp = fileSpliter.toCharArray();
        csvSpliterLen = temp.length;
        if (temp.length > 1) {
            char[] temp2 = new char[temp.length - 1];
            for (int i = 1; i < temp.length; i++) {
                temp2[i - 1] = temp[i];
            }
            csvFullSpliterBehind = String.valueOf(temp2);
        } else {
            csvFullSpliterBehind = "";
        }
    }

    public void setFileSpliterTab() {
        setFileSpliter('\t');
    }

    public void setFileQuoteNull() {
        csvQuote = (char) 0;
    }

    public void setFileQuote(char fileQuote) {
        csvQuote = fileQuote;
    }

    public void setFileEscapeNull() {
        csvEscape = (char) 0;
    }

    public void setFileEscape(char fileEscape) {
        csvEscape = fileEscape;
    }

    public void setFileLine(String fileLine) {
        csvLine = fileLine;
    }

    public byte[] getBytes() throws Exception {
        if (baos != null) {
            return baos.toByteArray();
        }
        return null;
    }

    public int getSheetNum() {
        return 0;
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
        if (sheets == null) {
            sheets = new ArrayList<IBSheetData>();
        }
        sheets.add(s);

        boolean crMode = false;
        if (!"csv".equals(fileType)) {
            crMode = true;
        }

        if ("ColLength".equals(csvFullSpliter)) {
            useColDelim = false;
            if (s.isColLength2Byte()) {
                chkFullSize = true;
            } else {
                chkFullSize = false;
            }
            if (s.getColLengthStr() == null || "".equals(s.getColLengthStr())) {
                autoLength = true;
            } else {
                autoLength = false;
            }
            if (s.getEmptyChar() != null && !"".equals(s.getEmptyChar())) {
                emptyChar = s.getEmptyChar().substring(0, 1);
            }
            appendRight = s.isFillRight();
            cutText = s.isCutText();
        } else {
            useColDelim = true;
        }

        List<String[]> t = s.getCellArray();

        Map<Integer, Integer> colLengthMap = new HashMap<Integer, Integer>();
        String[] temp = null;
        if (!useColDelim) {
            if (autoLength) {
                if (s.isDownHeader()) {
                    for (int i = 0; i < s.getHeaderRows(); i++) {
                        temp = getArr(s.getHeaderArray(i), crMode);
                        for (int j = 0; j < temp.length; j++) {
                            if (!colLengthMap.containsKey(j) || (CommonUtil.getLength(temp[j], chkFullSize) + 1) > colLengthMap.get(j)) {
                                colLengthMap.put(j, CommonUtil.getLength(temp[j], chkFullSize) + 1);
                            }
                        }
                    }
                }
                for (String[] x : t) {
                    temp = getArr(x, crMode);
                    for (int j = 0; j < temp.length; j++) {
                        if (!colLengthMap.containsKey(j) || (CommonUtil.getLength(temp[j], chkFullSize) + 1) > colLengthMap.get(j)) {
                            colLengthMap.put(j, CommonUtil.getLength(temp[j], chkFullSize) + 1);
                        }
                    }
                }
            } else {
                // Without data rows the header row gives the columns
                if (t.size() > 0 || s.getHeaderRows() > 0) {
                    temp = t.size() > 0 ? t.get(0) : s.getHeaderArray(0);
                    for (int j = 0; j < temp.length; j++) {
                        if (s.getColLength(j) != null) {
                        colLengthMap.put(j, Integer.parseInt("0" + s.getColLength(j)));
                        } else {
                            colLengthMap.put(j, 0);
                        }
                    }
                }
            }
        }

        if (s.isDownHeader()) {
            for (int i = 0; i < s.getHeaderRows(); i++) {
            	if (!useColDelim) {
            		temp = getArr(s.getHeaderArray(i), crMode);
		            for (int j = 0; j < temp.length; j++) {
		                temp[j] = toLength(temp[j], colLengthMap.get(j));
		            }
		            csv.writeNext(temp, true, useColDelim, false);
            	} else {
            		csv.writeNext(getArr(s.getHeaderArray(i), crMode), true, useColDelim, false);
            	}
            }
        }

        int i = 1;
        boolean isLast = false;
        for (String[] x : t) {
            int last = t.size();
            if (i == last) {
                isLast = true;
            }
            if (!useColDelim) {
                temp = getArr(x, crMode);
                for (int j = 0; j < temp.length; j++) {
                    temp[j] = toLength(temp[j], colLengthMap.get(j));
                }
                csv.writeNext(temp, true, useColDelim, isLast);
            } else {
                csv.writeNext(getArr(x, crMode), true, useColDelim, isLast);
            }
            i++;
        }
    	t.clear();
    	t = null;
        s.close();
        s = null;
    }

    private String[] getArr(String[] arr,  boolean crMode) {
        String[] x = new String[arr.length];
        for (int i = 0; i < arr.length; i ++) {
            if (crMode) {
                x[i] = CommonUtil.replace(CommonUtil.replace(arr[i], "\n", " "), "\r", "");
            } else {
                x[i] = arr[i];
            }
            if (x[i] == null) {
                x[i] = "";
            }
            // A value made of seven parts split by char 0x06 keeps only its first part
            if (x[i].split("\u0006", -1).length == 7) {
                x[i] = x[i].substring(0, x[i].indexOf("\u0006"));
            }
            if (useColDelim && i > 0 && csvSpliterLen > 1) {
                x[i] = csvFullSpliterBehind + x[i];
            }
        }
        return x;
    }

    public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {

    }

    public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {

    }

    public void addChart(Map<String, String> extendParamMap) throws Exception {

    }

    public void finish() throws Exception {
        if (writer != null) {
        	writer.flush();
            writer.close();
        }
        if (csv != null) {
        	csv.flush();
            csv.close();
            csv = null;
        }
        if (baos != null && os != null) {
            baos.flush();
            baos.close();
            os.write(baos.toByteArray());
        }
        close();
    }

    public void close() {
        parent = null;
        if (csv != null) {
            try {
                csv.flush();
                csv.close();
            } catch (IOException e) {
                if (logWrite) {
                    e.printStackTrace();
                }
            }
            csv = null;
        }
        // The stream opened for a file name is this handler's own to close
        if (fileName != null) {
            try {
                os.close();
            } catch (IOException e) {
                if (logWrite) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String toLength(String src, int maxLength) {
        String ret = src;
        if (src == null) {
            ret = "";
        }
        do {
            if (CommonUtil.getLength(ret, chkFullSize) < maxLength) {
                // A wide fill character that would pass the length is not added when text is cut
                if (cutText && CommonUtil.getLength(ret + emptyChar, chkFullSize) > maxLength) {
                    break;
                }
                if (appendRight) {
                    ret = ret + emptyChar;
                } else {
                    ret = emptyChar + ret;
                }
            } else if (cutText && CommonUtil.getLength(ret, chkFullSize) > maxLength) {
                ret = ret.substring(0, ret.length() - 1);
            } else {
                break;
            }
        } while (true);
        return ret;
    }

}
