package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (color).
 */
public final class ColorIds {
    public static final int dialogTitleBackground = R.color.dialog_title_background;
    public static final int dialogTitleText = R.color.dialog_title_text;
}
