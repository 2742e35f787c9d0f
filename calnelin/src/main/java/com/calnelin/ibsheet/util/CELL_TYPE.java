package com.calnelin.ibsheet.util;

/**
 * The kind of value a column holds.
 */
public enum CELL_TYPE {
    TEXT, INT, FLOAT
}
