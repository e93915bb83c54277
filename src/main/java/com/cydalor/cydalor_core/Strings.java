package com.cydalor.cydalor_core;

/**
 * The banking app's resource ids (string).
 */
public final class Strings {
    public static final int accessCodePrompt = R.string.access_code_prompt;
    public static final int appName = R.string.app_name;
    public static final int appNameShort = R.string.intent_prefix;
    public static final int fieldRequired = R.string.error_field_required;
    public static final int haveAccessCode = R.string.have_access_code;
    public static final int resendCode = R.string.resend_code;
    public static final int sessionTimedOut = R.string.session_expired;
    public static final int storeId = R.string.store_id;
    public static final int submitCodeButton = R.string.submit_code;
    public static final int titleAlpha = R.string.title_alpha;
    public static final int unexpectedError = R.string.unexpected_error;
}
