package com.calnelin.ibsheet;

import java.util.List;
import java.util.Map;

/**
 * What every sheet writer offers: sheets go in by addSheet or addSheetParser, finish writes them.
 */
public interface IBSheetHandlerInterface {

    void setLog(boolean logWrite);

    void setParent(IBSheetDown parent);

    byte[] getBytes() throws Exception;

    int getSheetNum();

    void addSheetParser(List<IBSheetDataParser> sheets) throws Exception;

    void addSheet(IBSheetData s) throws Exception;

    void addChart(String svg, Map<String, String> extendParamMap) throws Exception;

    void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception;

    void addChart(Map<String, String> extendParamMap) throws Exception;

    void finish() throws Exception;

    void close();
}
