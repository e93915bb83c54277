package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (drawable).
 */
public final class Drawable2 {
    public static final int dialogIcon = R.drawable.dialog_icon;
    public static final int uploadBackground = R.drawable.upload_background;
}
