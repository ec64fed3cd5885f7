/*
 * Applies one static rule to the last two digits of the count.
 */
package com.calnelio.framework.text;

/**
 * Picks the Russian word form for a count; forms are {one, few, many}, e.g. товар, товара, товаров.
 */
public class RussianPlurals {
    public static String formatPluralsTitle(String[] forms, int n) {
        int m = Math.abs(n);
        // 21 gives forms[0] but 11 does not; 22 gives forms[1]; 12 to 14 fall through to forms[2],
        // as does 5. A negative count uses its absolute value.
        if (m % 10 == 1 && m % 100 != 11)
            return forms[0];
        if (m % 10 >= 2 && m % 10 <= 4 && (m % 100 < 12 || m % 100 > 14))
            return forms[1];
        return forms[2];
    }
}
