/*
 * Derives the letter a country is grouped under from the first character of text that is already
 * romanised.
 */
package com.zalbezo.gp.ctool;

import java.util.Locale;

/**
 * Gives the letter a country is filed under in the picker.
 */
public class PinyinHelper {

    /**
     * The upper-case first letter when it is A-Z, otherwise null.
     */
    public String getSortLetter(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        // Locale.US keeps the upper-casing fixed, so "i" becomes "I" even under a Turkish locale.
        String first = text.substring(0, 1).toUpperCase(Locale.US);
        // For example, "zhongguo" gives "Z", while "#abc" or an unconverted Chinese character
        // gives null.
        if (first.matches("[A-Z]")) {
            return first;
        }
        return null;
    }
}
