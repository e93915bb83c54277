/*
 * Tables of usability codes filled once in a static block. Each code maps to true when it is only
 * a warning, or false when the side must be redone. A code's title and description are found by
 * looking up string resources by name, with SystemError's strings used when a name has no
 * resource.
 */
package app.scan;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The usability codes an item side can carry, from the deposit server (the names of its "Failed"
 * elements) or set by the app. Each maps to whether it is only a warning ("done": the item can
 * still be submitted) or pending (the side must be captured or sent again).
 */
public class ErrorCodes {
    public static final Map<String, Boolean> frontCodes = new HashMap<>();
    public static final Map<String, Boolean> backCodes = new HashMap<>();
    /** The string resource that explains each image-analysis code of the front, and of the back. */
    public static final Map<String, String> frontResources = new HashMap<>();
    public static final Map<String, String> backResources = new HashMap<>();

    static {
        frontCodes.put("FrontImageUsability", false);
        frontCodes.put("MICRUsability", false);
        frontCodes.put("CARUsability", true);
        frontCodes.put("DupSuspectUsability", true);
        backCodes.put("BackImageUsability", false);
        backCodes.put("EndorsementUsability", true);
        // These three analysis codes get per-side resource names, such as CheckNotFound_front and
        // CheckNotFound_back. They do not enter the code maps.
        for (String code : new String[] { "CheckNotFound", "ImageTooDark", "ImageTooSmall" }) {
            frontResources.put(code, code + "_front");
            backResources.put(code, code + "_back");
        }
        // Connection, scale and system failures are pending on both sides.
        for (String code : new String[] { "OutOfScale", "ConnectionError", "SystemError" }) {
            frontCodes.put(code, false);
            backCodes.put(code, false);
        }
    }

    /**
     * The code's title: the string resource "<code>_title", or SystemError's for an unknown code.
     */
    public static String getTitle(Context context, boolean front, String code) {
        return text(context, code + "_title", "SystemError_title");
    }

    /**
     * The code's description (HTML) for the side: the string resource named by the code.
     */
    public static String getDescription(Context context, boolean front, String code) {
        return text(context, code, "SystemError");
    }

    private static String text(Context context, String name, String fallback) {
        // getIdentifier returns 0 when no string has that name. The fallback is then looked up the
        // same way, and getString throws Resources.NotFoundException if that one is missing too.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id != 0 ? id : context.getResources().getIdentifier(fallback, "string", context.getPackageName()));
    }

    /**
     * A warning-level code, which leaves the item complete.
     */
    public static boolean isDone(String code) {
        // A code in neither map, or marked false in both, is not a warning.
        return Boolean.TRUE.equals(frontCodes.get(code)) || Boolean.TRUE.equals(backCodes.get(code));
    }
}
