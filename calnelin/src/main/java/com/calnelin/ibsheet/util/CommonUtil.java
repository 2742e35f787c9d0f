package com.calnelin.ibsheet.util;

public final class CommonUtil {

    /**
     * Replaces every occurrence of from. A null src gives null.
     */
    public static String replace(String src, String from, String to) {
        if (src == null) {
            return null;
        }
        return src.replace(from, to);
    }

    /**
     * Counts the characters; with fullSize a character above 0x7F counts 2.
     */
    public static int getLength(String s, boolean fullSize) {
        if (s == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            len += (fullSize && s.charAt(i) > 0x7F) ? 2 : 1;
        }
        return len;
    }

    /**
     * Drops the characters XML 1.0 does not allow. A null s gives "".
     */
    public static String getXmlStr(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
