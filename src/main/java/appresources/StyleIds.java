package appresources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (style).
 */
public final class StyleIds {
    public static final int login_theme = R.style.AppTheme_NoActionBar;
}
