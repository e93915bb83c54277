package resources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (string).
 */
public final class StringIds {
    public static final int Q = R.string.session_timeout_message;
    public static final int a = R.string.deposit_accept;
    public static final int app_pref_id = R.string.intent_prefix;
    public static final int c = R.string.intent_prefix;
    public static final int deposit_history_menu_title = R.string.deposit_history_menu_title;
    public static final int deposit_progress_message = R.string.deposit_progress_message;
    public static final int deposit_status_menu_title = R.string.deposit_status_menu_title;
    public static final int drawer_close = R.string.drawer_close;
    public static final int drawer_open = R.string.drawer_open;
    public static final int exit_cancel = R.string.exit_cancel;
    public static final int exit_confirm = R.string.exit_confirm;
    public static final int extra_prefix = R.string.intent_prefix;
    public static final int f0 = R.string.deposit_no_accounts;
    public static final int i = R.string.deposit_decline;
    public static final int i0 = R.string.deposit_help_ok;
    public static final int indicator_collapsed = R.string.indicator_collapsed;
    public static final int indicator_expanded = R.string.indicator_expanded;
    public static final int info_close = R.string.close_label;
    public static final int info_error = R.string.info_error;
    public static final int intent_prefix = R.string.intent_prefix;
    public static final int prompt_option_cancel = R.string.prompt_option_cancel;
    public static final int r = R.string.deposit_help_title;
    public static final int session_error = R.string.session_error;
    public static final int session_expired = R.string.session_expired;
    public static final int session_timeout_message = R.string.session_timeout_message;
    public static final int settings_title = R.string.settings_title;
    public static final int user_icon_alpha = R.string.user_icon_alpha;
    public static final int user_info_close = R.string.close_label;
    public static final int w0 = R.string.deposit_progress_message;
}
