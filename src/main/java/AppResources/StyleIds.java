package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (style).
 */
public final class StyleIds {
    public static final int appTheme = R.style.AppTheme_NoActionBar;
}
