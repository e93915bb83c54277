package app.attrs;

import com.cydalor.cydalor_core.R;

/**
 * The deposit framework's view attributes.
 */
public final class StyleableAttrs {
    public static final int[] frontCheckView = R.styleable.FrontCheckView;
}
