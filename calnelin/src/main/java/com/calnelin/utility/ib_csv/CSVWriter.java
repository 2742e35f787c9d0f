package com.calnelin.utility.ib_csv;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes rows of delimited text. It writes through a PrintWriter, which never throws, because
 * CSVHandler.finish closes the underlying writer before it flushes and closes this one.
 */
public class CSVWriter {

    private PrintWriter pw;
    private char separator;
    private char quote;
    private char escape;
    private String lineEnd;

    public CSVWriter(Writer writer, char separator, char quote, char escape, String lineEnd) {
        this.pw = new PrintWriter(writer);
        this.separator = separator;
        this.quote = quote;
        this.escape = escape;
        this.lineEnd = lineEnd;
    }

    /**
     * Joins the values by the separator (none when useColDelim is false), each quoted unless the
     * quote is (char)0, and ends the row with the line end unless it is the last one.
     */
    public void writeNext(String[] row, boolean applyQuotesToAll, boolean useColDelim, boolean isLast) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0 && useColDelim) {
                sb.append(separator);
            }
            String v = row[i] == null ? "" : row[i];
            boolean quoted = quote != (char) 0 && (applyQuotesToAll || v.indexOf(quote) > -1
                    || v.indexOf(separator) > -1 || v.indexOf('\n') > -1 || v.indexOf('\r') > -1);
            if (quoted && escape != (char) 0) {
                v = v.replace(String.valueOf(quote), String.valueOf(escape) + quote);
            }
            if (quoted) {
                sb.append(quote).append(v).append(quote);
            } else {
                sb.append(v);
            }
        }
        if (!isLast) {
            sb.append(lineEnd);
        }
        pw.write(sb.toString());
    }

    public void flush() throws IOException {
        pw.flush();
    }

    public void close() throws IOException {
        pw.close();
    }
}
