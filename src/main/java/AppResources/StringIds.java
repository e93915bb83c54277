package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (string).
 */
public final class StringIds {
    public static final int captureFailed = R.string.capture_failed;
    public static final int closeButton = R.string.close_label;
    public static final int depositTitle = R.string.deposit_title;
    public static final int dismissButton = R.string.dismiss_label;
    public static final int doneButton = R.string.done_label;
    public static final int exitButton = R.string.exit_label;
    public static final int extraPrefix = R.string.intent_prefix;
    public static final int issuesOk = R.string.issues_ok;
    public static final int loading = R.string.deposit_progress_message;
    public static final int messagesOk = R.string.messages_ok;
    public static final int newDepositButton = R.string.new_deposit_button;
    public static final int permissionDenied = R.string.permission_denied;
    public static final int permissionRationale = R.string.permission_rationale;
    public static final int progressMessage = R.string.deposit_progress_message;
    public static final int retryButton = R.string.retry_label;
    public static final int sessionError = R.string.session_error;
}
