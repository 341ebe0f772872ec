package sorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts subscription and filter lists by name, ignoring case. The built-in feeds "frontpage" and
 * "popular" stay at the top, in that order.
 */
public class SubscriptionSorter {

    private static final String[] PINNED = {"frontpage", "popular"};

    /**
     * Returns a new, mutable list; the given list is left unchanged.
     */
    public static List<String> sort(List<String> items, final boolean ascending) {
        List<String> pinned = new ArrayList<>();
        List<String> rest = new ArrayList<>(items);
        for (String name : PINNED) {
            if (rest.remove(name)) {
                pinned.add(name);
            }
        }
        Collections.sort(rest, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int result = a.compareToIgnoreCase(b);
                return ascending ? result : -result;
            }
        });
        pinned.addAll(rest);
        return pinned;
    }
}
