/*
 * Converts a list to a single comma-separated string and back.
 */
package app.scan;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores an item's code list in one text column, comma separated.
 */
public class StringLists {
    public static String join(List<?> list) {
        // Each element is written with its toString, so ["A","B"] is stored as "A,B".
        return TextUtils.join(",", list);
    }

    public static ArrayList<String> split(String text) {
        // Null or empty text yields an empty list. The list returned is a mutable ArrayList.
        // String.split drops trailing empty parts, so "A,B," reads back as [A, B].
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(",")));
    }
}
