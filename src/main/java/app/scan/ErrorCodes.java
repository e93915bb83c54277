package app.scan;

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

    static {
        frontCodes.put("FrontImageUsability", false);
        frontCodes.put("MICRUsability", false);
        frontCodes.put("CARUsability", true);
        frontCodes.put("DupSuspectUsability", true);
        backCodes.put("BackImageUsability", false);
        backCodes.put("EndorsementUsability", true);
        for (String code : new String[] { "OutOfScale", "ConnectionError", "SystemError" }) {
            frontCodes.put(code, false);
            backCodes.put(code, false);
        }
    }

    /**
     * A warning-level code, which leaves the item complete.
     */
    public static boolean isDone(String code) {
        return Boolean.TRUE.equals(frontCodes.get(code)) || Boolean.TRUE.equals(backCodes.get(code));
    }
}
