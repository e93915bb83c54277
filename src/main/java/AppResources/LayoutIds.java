package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (layout).
 */
public final class LayoutIds {
    public static final int depositMain = R.layout.deposit_main;
    public static final int depositView = R.layout.deposit_view;
    public static final int dialogTitle = R.layout.dialog_title;
    public static final int infoView = R.layout.info_view;
}
