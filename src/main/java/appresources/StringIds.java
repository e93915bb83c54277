package appresources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (string).
 */
public final class StringIds {
    public static final int app_label = R.string.app_name;
    public static final int biometric_name = R.string.biometric_name;
    public static final int default_feed_url = R.string.default_feed_url;
    public static final int default_org = R.string.default_org;
    public static final int dialog_close = R.string.close_label;
    public static final int drawer_close = R.string.drawer_close;
    public static final int drawer_open = R.string.drawer_open;
    public static final int error_field_required = R.string.error_field_required;
    public static final int fingerprint_decline = R.string.fingerprint_decline;
    public static final int fingerprint_dialog_ok = R.string.ok_label;
    public static final int fingerprint_disable = R.string.fingerprint_disable;
    public static final int fingerprint_disabled_message = R.string.fingerprint_disabled_message;
    public static final int fingerprint_enable = R.string.fingerprint_enable;
    public static final int fingerprint_info_title = R.string.fingerprint_info_title;
    public static final int fingerprint_later = R.string.fingerprint_later;
    public static final int fingerprint_name = R.string.fingerprint_name;
    public static final int fingerprint_save_message = R.string.fingerprint_save_message;
    public static final int fingerprint_setup_message = R.string.fingerprint_setup_message;
    public static final int fingerprint_status_no = R.string.fingerprint_status_no;
    public static final int fingerprint_status_wait = R.string.fingerprint_status_wait;
    public static final int fingerprint_status_yes = R.string.fingerprint_status_yes;
    public static final int fingerprint_title_format = R.string.fingerprint_title_format;
    public static final int header_mode = R.string.header_mode;
    public static final int intent_prefix = R.string.intent_prefix;
    public static final int locations_title = R.string.locations_title;
    public static final int more_label = R.string.more_label;
    public static final int prompt_cancel = R.string.prompt_cancel;
    public static final int prompt_subtitle = R.string.prompt_subtitle;
    public static final int prompt_title = R.string.prompt_title;
    public static final int upgrade_title = R.string.upgrade_title;
    public static final int username_hint = R.string.username_hint;
    public static final int username_hint_mode = R.string.username_hint_mode;
}
