/*
 * Callers learn the sheets through getSheetNum and getSheetNames, fetch each sheet's rows of cell
 * strings as nested lists from getData, and call close once done.
 */
package com.calnelin.ibsheetLoader;

import java.io.IOException;
import java.util.List;

/**
 * Reads a file into sheets, rows and cells.
 */
public interface IBSheetLoaderInterface {

    void setLog(boolean logWrite);

    void close();

    int getSheetNum();

    List<String> getSheetNames();

    void print() throws IOException;

    List<List<List<String>>> getData(boolean mergeProcess) throws IOException;

    List<List<List<String>>> getData() throws IOException;
}
