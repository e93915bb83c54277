package res;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (color).
 */
public final class ColorIds {
    public static final int toastBackground = R.color.toast_background;
    public static final int toastText = R.color.toast_text;
    public static final int toolbarBackground = R.color.toolbar_background;
    public static final int toolbarBackgroundColor = R.color.toolbar_background;
    public static final int toolbarIcon = R.color.toolbar_foreground;
    public static final int toolbarTextColor = R.color.toolbar_foreground;
}
