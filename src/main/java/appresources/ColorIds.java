package appresources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (color).
 */
public final class ColorIds {
    public static final int divider = R.color.divider;
    public static final int link_text = R.color.link_text;
    public static final int override_active = R.color.override_active;
    public static final int override_left = R.color.override_left;
    public static final int override_right = R.color.override_right;
    public static final int toolbar_background = R.color.toolbar_background;
}
