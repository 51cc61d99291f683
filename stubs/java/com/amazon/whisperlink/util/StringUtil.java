// Stand-in for the platform core's StringUtil.
package com.amazon.whisperlink.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
