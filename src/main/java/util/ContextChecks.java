package util;

/**
 * Argument checks.
 */
public class ContextChecks {
    public static <T> T requireContext(T context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return context;
    }
}
