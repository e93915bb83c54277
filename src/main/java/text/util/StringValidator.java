package text.util;

import text.internal.StringChecks;

public abstract class StringValidator {

    /**
     * Delegates to StringChecks.isValid, which defines what counts as valid.
     */
    public static boolean isValidString(String string)
    {
        return StringChecks.isValid(string);
    }
}
