package app.reddit;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.utils.NumberFormatter;

/**
 * Formats ages, durations, scores and counts for display. The age and score forms return two
 * parts, a value and a unit, which callers join with or without a space.
 */
public class TimeFormatter {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    /**
     * The age of something created at createdUtc (seconds since the epoch), as {value, unit}.
     * The short form gives units such as "m", "h", "d" ("5h"); the long form gives words such as
     * "hours" ("5 hours").
     */
    public static String[] formatAge(double createdUtc, boolean shortForm) {
        long seconds = System.currentTimeMillis() / 1000 - (long) createdUtc;
        if (seconds < 0) {
            seconds = 0;
        }
        return formatSeconds(seconds, shortForm);
    }

    /**
     * A length of time in seconds as readable text, such as "5 minutes" or "40 seconds". Used for
     * the rate-limit wait.
     */
    public static String format(double seconds) {
        String[] parts = formatSeconds((long) Math.ceil(seconds), false);
        return parts[0] + " " + parts[1];
    }

    /**
     * A score as {value, unit}: {"1", "pt"} or {"1.2k", "pts"}.
     */
    public static String[] formatScore(int score) {
        return new String[]{NumberFormatter.format(score), score == 1 ? "pt" : "pts"};
    }

    /**
     * A count given as text, with digit grouping ("12345" gives "12,345"). Text that is not a
     * whole number is returned as it is.
     */
    public static CharSequence formatNumber(String count) {
        try {
            return NumberFormat.getIntegerInstance().format(Long.parseLong(count.trim()));
        } catch (Exception e) {
            return count;
        }
    }

    /**
     * The day of the year an account was created (its cake day), such as "March 5". Returns
     * null when the creation time is unknown (0 or less).
     */
    public static String getCakeDay(double createdUtc) {
        if (createdUtc <= 0) {
            return null;
        }
        return new SimpleDateFormat("MMMM d", Locale.getDefault()).format(new Date((long) (createdUtc * 1000)));
    }

    private static String[] formatSeconds(long seconds, boolean shortForm) {
        long value;
        String shortUnit;
        String unit;
        if (seconds < MINUTE) {
            value = seconds;
            shortUnit = "s";
            unit = "second";
        } else if (seconds < HOUR) {
            value = seconds / MINUTE;
            shortUnit = "m";
            unit = "minute";
        } else if (seconds < DAY) {
            value = seconds / HOUR;
            shortUnit = "h";
            unit = "hour";
        } else if (seconds < MONTH) {
            value = seconds / DAY;
            shortUnit = "d";
            unit = "day";
        } else if (seconds < YEAR) {
            value = seconds / MONTH;
            shortUnit = "mo";
            unit = "month";
        } else {
            value = seconds / YEAR;
            shortUnit = "y";
            unit = "year";
        }
        if (shortForm) {
            return new String[]{String.valueOf(value), shortUnit};
        }
        return new String[]{String.valueOf(value), value == 1 ? unit : unit + "s"};
    }
}
