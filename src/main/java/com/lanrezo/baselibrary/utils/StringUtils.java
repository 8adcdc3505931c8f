package com.lanrezo.baselibrary.utils;

public class StringUtils {

    /**
     * True for null and "".
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * The first max characters followed by "..." when s is longer, else s itself.
     */
    public static String truncate(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        // The result is max + 3 characters long, e.g. truncate("abcdef", 3) gives "abc...".
        return s.substring(0, max) + "...";
    }
}
