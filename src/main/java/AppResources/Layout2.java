package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (layout).
 */
public final class Layout2 {
    public static final int commonWebView = R.layout.common_web_view;
    public static final int navHelpDialog = R.layout.nav_help_dialog;
}
