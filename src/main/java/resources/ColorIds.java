package resources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (color).
 */
public final class ColorIds {
    public static final int colorAccent = R.color.colorAccent;
    public static final int colorBackgroundSecondary = R.color.colorBackgroundSecondary;
    public static final int colorBadgeBackground = R.color.colorBadgeBackground;
    public static final int colorBadgeText = R.color.colorBadgeText;
    public static final int colorBarButton = R.color.colorBarButton;
    public static final int colorBarLabel = R.color.colorBarLabel;
    public static final int colorError = R.color.colorError;
    public static final int colorOnPrimary = R.color.colorOnPrimary;
    public static final int colorPopoverButtonTint = R.color.colorPopoverButtonTint;
    public static final int colorPopoverLabelTint = R.color.colorPopoverLabelTint;
    public static final int colorPopoverTint = R.color.colorPopoverTint;
    public static final int colorPrimary = R.color.colorPrimary;
    public static final int colorPrimaryDark = R.color.colorPrimaryDark;
    public static final int colorSectionHeaderBackground = R.color.colorSectionHeaderBackground;
    public static final int colorSectionHeaderLabel = R.color.colorSectionHeaderLabel;
    public static final int colorSuccess = R.color.colorSuccess;
    public static final int colorTextPrimary = R.color.colorTextPrimary;
    public static final int colorTextSecondary = R.color.colorTextSecondary;
    public static final int colorValue = R.color.colorValue;
    public static final int colorWarning = R.color.colorWarning;
    public static final int compass_alert = R.color.compass_alert;
    public static final int header_background = R.color.header_background;
    public static final int header_text = R.color.header_text;
    public static final int row_alternate = R.color.row_alternate;
    public static final int status_error = R.color.status_error;
    public static final int status_info = R.color.status_info;
    public static final int status_warning = R.color.status_warning;
    public static final int textColor = R.color.bank_text;
    public static final int toolbar_background = R.color.toolbar_background;
    public static final int toolbar_foreground = R.color.toolbar_foreground;
}
