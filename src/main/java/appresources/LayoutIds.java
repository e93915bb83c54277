package appresources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (layout).
 */
public final class LayoutIds {
    public static final int activity_login = R.layout.activity_login;
    public static final int drawer_item = R.layout.drawer_item;
    public static final int extra_button = R.layout.extra_button;
    public static final int fingerprint_dialog = R.layout.fingerprint_dialog;
    public static final int front_link_item = R.layout.front_link_item;
    public static final int message_dialog = R.layout.message_dialog;
}
