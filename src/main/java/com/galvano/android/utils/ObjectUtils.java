package com.galvano.android.utils;

public class ObjectUtils {

    /**
     * True for null and for an empty text.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
