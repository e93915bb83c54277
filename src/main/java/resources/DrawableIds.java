package resources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (drawable).
 */
public final class DrawableIds {
    public static final int b = R.drawable.dialog_icon;
    public static final int dialog_icon = R.drawable.dialog_icon;
}
