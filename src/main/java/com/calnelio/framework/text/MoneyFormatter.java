/*
 * Groups an integer into thousands separated by spaces, e.g. 1234567 becomes "1 234 567" and 5
 * stays "5".
 */
package com.calnelio.framework.text;

public class MoneyFormatter {
    public static String formatRubles(int count) {
        int change = count;
        String res ="";
        while (change>=1000) {
            int data = change%1000;
            change = change/1000;
            res = " "+String.format("%03d", data)+res;
        }
        return change+res;
    }
}
