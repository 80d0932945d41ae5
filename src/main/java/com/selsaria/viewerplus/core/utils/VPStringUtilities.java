package com.selsaria.viewerplus.core.utils;

public class VPStringUtilities {

    /**
     * True when the string is not null and, trimmed, has at least minLength characters.
     */
    public static boolean checkString(String s, int minLength) {
        return s != null && s.trim().length() >= minLength;
    }

    /**
     * True when the string is an integer number, with an optional leading minus.
     */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("-?\\d+");
    }

    /**
     * The part after the last separator; the whole string when it has none. For "a/b/c.jpg" and
     * "/" this gives "c.jpg".
     */
    public static String getLastElementAfterSplitByChar(String s, String separator) {
        return s.substring(s.lastIndexOf(separator) + 1);
    }
}
