package app.attrs;

import com.cydalor.cydalor_core.R;

/**
 * The deposit framework's drawables.
 */
public final class DrawableRes {
    public static final int a = R.drawable.ic_complete;
    public static final int c = R.drawable.ic_camera;
    public static final int e = R.drawable.ic_warning;
    public static final int t = R.drawable.ic_details;
    public static final int y = R.drawable.ic_error_black;
    public static final int z = R.drawable.ic_endorsement;
    public static final int ic_baseline_touch_app_24 = R.drawable.ic_baseline_touch_app_24;
    public static final int ic_error_black_24dp = R.drawable.ic_error_black_24dp;
    public static final int notification_menu_icon = R.drawable.notification_menu_icon;
    public static final int dialogIcon = R.drawable.dialog_icon;
    public static final int leftIconOn = R.drawable.left_icon_on;
    public static final int leftIconOff = R.drawable.left_icon_off;
    public static final int rightIconOn = R.drawable.right_icon_on;
    public static final int rightIconOff = R.drawable.right_icon_off;
    public static final int centerIconOn = R.drawable.center_icon_on;
    public static final int centerIconOff = R.drawable.center_icon_off;
    public static final int hintIcon = R.drawable.hint_icon;
    public static final int hintIconAlt = R.drawable.hint_icon_alt;
    public static final int flashOffIcon = R.drawable.flash_off_icon;
    public static final int flashAutoIcon = R.drawable.flash_auto_icon;
    public static final int flashOnIcon = R.drawable.flash_on_icon;
    public static final int actionIcon = R.drawable.action_icon;
    public static final int deleteIcon = R.drawable.delete_icon;
    public static final int leftIcon = R.drawable.left_icon;
    public static final int rightIcon = R.drawable.right_icon;
    public static final int errorIcon = R.drawable.error_icon;
    public static final int micrLine = R.drawable.micr_line;
    public static final int ic_complete = R.drawable.ic_complete;
    public static final int ic_clock = R.drawable.ic_clock;
    public static final int ic_trash = R.drawable.ic_trash;
    public static final int ic_close_black = R.drawable.ic_close_black;
    public static final int ic_check_black = R.drawable.ic_check_black;
    public static final int ic_error_black = R.drawable.ic_error_black;
    public static final int ic_info_black = R.drawable.ic_info_black;
}
