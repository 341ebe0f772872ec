package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen measures, and the string form in which lists are kept in the preferences.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        return getDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getDimension(context, "navigation_bar_height");
    }

    private static int getDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** A list kept as one preference value: a JSON array of its items. */
    public static String listToString(List list) {
        return JSONArray.toJSONString(list == null ? new ArrayList() : list);
    }

    /** The mutable list that listToString wrote, or null when there is none (or it is unreadable). */
    public static List listFromString(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            Object parsed = new JSONParser().parse(value);
            return parsed instanceof List ? new ArrayList((List) parsed) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Comma-joined, as the site takes a list of fullnames. */
    public static String join(List list) {
        StringBuilder builder = new StringBuilder();
        for (Object item : list) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /** The mail poll interval in seconds, as the preference stores it: every two hours. */
    public static String getDefaultPollInterval() {
        return "7200";
    }

    /** A stored poll interval in seconds; the default when it is not a number. */
    public static int parseInterval(String seconds) {
        try {
            return Integer.parseInt(seconds.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return Integer.parseInt(getDefaultPollInterval());
        }
    }
}
