package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (string).
 */
public final class Strings {
    public static final int browserLaunched = R.string.browser_launched;
    public static final int cancel = R.string.cancel_label;
    public static final int exit = R.string.exit_label;
    public static final int intentPrefix = R.string.intent_prefix;
    public static final int loading = R.string.deposit_progress_message;
    public static final int loggedOut = R.string.logged_out;
    public static final int loginRequired = R.string.login_required;
    public static final int missingUrl = R.string.missing_url;
    public static final int proceed = R.string.proceed_label;
    public static final int sessionError = R.string.session_error;
}
