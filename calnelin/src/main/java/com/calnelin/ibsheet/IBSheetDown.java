package com.calnelin.ibsheet;

/**
 * The type the handlers keep as their parent.
 */
public class IBSheetDown {
}
