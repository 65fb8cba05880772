/*
 * Null-safe emptiness test; a string of only spaces is not empty.
 */
package com.ralvavan.utils;

public final class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
