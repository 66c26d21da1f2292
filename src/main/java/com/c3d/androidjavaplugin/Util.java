/*
 * Rounds a value to 13 significant digits by formatting it in US scientific notation and parsing
 * it back, e.g. 1700000000.1234567 becomes 1.700000000123E9.
 */
package com.c3d.androidjavaplugin;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Util {
    protected static double formatTimestamp(double timestamp) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("0.############E0");
        String formattedTimestamp = df.format(timestamp);
        return Double.parseDouble(formattedTimestamp);
    }
}
