package res;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (layout).
 */
public final class LayoutIds {
    public static final int activityChildView = R.layout.activity_child_view;
    public static final int activityLocations = R.layout.activity_locations;
    public static final int activitySettings = R.layout.activity_settings;
    public static final int alertDialog = R.layout.message_dialog;
    public static final int biometricDialog = R.layout.message_dialog;
    public static final int deleteSaved = R.layout.delete_saved;
}
