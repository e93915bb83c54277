package app.attrs;

import com.cydalor.cydalor_core.R;

/**
 * The deposit framework's plurals.
 */
public final class PluralRes {
    public static final int documents = R.plurals.documents;
    public static final int a = R.plurals.pending_issues;
    public static final int b = R.plurals.warnings;
}
