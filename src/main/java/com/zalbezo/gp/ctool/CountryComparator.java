/*
 * Orders the picker list so CountryAdapter's headers group correctly. Single capital letters sort
 * alphabetically, and any other sortLetter ties with every other non-letter.
 */
package com.zalbezo.gp.ctool;

import java.util.Comparator;

/**
 * Orders countries by sort letter A-Z; "#" and null come after the letters.
 */
public class CountryComparator implements Comparator<CountryItem> {

    @Override
    public int compare(CountryItem a, CountryItem b) {
        boolean aLetter = isLetter(a.sortLetter);
        boolean bLetter = isLetter(b.sortLetter);
        if (aLetter && bLetter) {
            return a.sortLetter.compareTo(b.sortLetter);
        }
        if (aLetter) {
            return -1;
        }
        if (bLetter) {
            return 1;
        }
        // Non-letters keep their relative order under a stable sort such as Collections.sort.
        return 0;
    }

    private static boolean isLetter(String s) {
        return s != null && s.length() == 1 && s.charAt(0) >= 'A' && s.charAt(0) <= 'Z';
    }
}
