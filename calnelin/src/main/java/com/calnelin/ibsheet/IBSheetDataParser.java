package com.calnelin.ibsheet;

/**
 * Gives one sheet's data; the library's caller hands parsers in through addSheetParser.
 */
public interface IBSheetDataParser {

    IBSheetData getSheetData() throws Exception;

    void close();
}
