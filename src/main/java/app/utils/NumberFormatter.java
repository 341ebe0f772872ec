package app.utils;

import java.util.Locale;

/**
 * Short forms of counts for scores and vote totals.
 */
public class NumberFormatter {

    /**
     * Values below 1000 stay plain digits; larger ones get one decimal and a unit, so 1200 gives
     * "1.2k", 15000 gives "15k" and 2500000 gives "2.5m".
     */
    public static String format(int value) {
        int abs = Math.abs(value);
        if (abs < 1000) {
            return String.valueOf(value);
        }
        double shortValue;
        String unit;
        if (abs < 1000000) {
            shortValue = value / 1000d;
            unit = "k";
        } else {
            shortValue = value / 1000000d;
            unit = "m";
        }
        String text = String.format(Locale.US, "%.1f", shortValue);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + unit;
    }
}
