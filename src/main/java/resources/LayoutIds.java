package resources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (layout).
 */
public final class LayoutIds {
    public static final int activity_deposit_preview = R.layout.activity_deposit_preview;
    public static final int activity_deposit_sso = R.layout.activity_deposit_sso;
    public static final int activity_deposit_status = R.layout.activity_deposit_status;
    public static final int activity_deposit_take_picture = R.layout.activity_deposit_take_picture;
    public static final int c = R.layout.deposit_menu;
    public static final int deposit_status_row = R.layout.deposit_status_row;
    public static final int dialog_info = R.layout.dialog_info;
    public static final int dialog_title = R.layout.dialog_title;
    public static final int dialog_user_info = R.layout.dialog_user_info;
    public static final int menu_group = R.layout.menu_group;
    public static final int menu_item = R.layout.menu_item;
    public static final int status_row = R.layout.status_row;
    public static final int u = R.layout.dialog_title;
}
