package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (id).
 */
public final class Id {
    public static final int navHelpClose = R.id.navHelpClose;
    public static final int navHelpDone = R.id.navHelpDone;
    public static final int webViewContainer = R.id.webViewContainer;
}
