package res;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (string).
 */
public final class StringIds {
    public static final int appName = R.string.app_name;
    public static final int appSettingsTitle = R.string.app_settings_title;
    public static final int backCancelLabel = R.string.back_cancel_label;
    public static final int backConfirmLabel = R.string.back_confirm_label;
    public static final int biometricDialogTitle = R.string.biometric_dialog_title;
    public static final int biometricLoginLabel = R.string.biometric_login_label;
    public static final int biometricName = R.string.biometric_name;
    public static final int cancel = R.string.cancel_label;
    public static final int delete = R.string.delete_label;
    public static final int deletePasswordTitle = R.string.delete_password_title;
    public static final int deleteUserTitle = R.string.delete_user_title;
    public static final int extraPrefix = R.string.intent_prefix;
    public static final int fingerprintName = R.string.fingerprint_name;
    public static final int forget = R.string.forget_label;
    public static final int forgetDeviceTitle = R.string.forget_device_title;
    public static final int intentKeyPrefix = R.string.intent_prefix;
    public static final int locationPermissionDenied = R.string.location_permission_denied;
    public static final int locationPermissionRationale = R.string.location_permission_rationale;
    public static final int okButton = R.string.ok_label;
    public static final int pageLoadingMessage = R.string.page_loading_message;
    public static final int sessionError = R.string.session_error;
    public static final int settingsTitle = R.string.settings_title;
    public static final int stopBiometric = R.string.stop_biometric;
    public static final int stopBiometricTitle = R.string.stop_biometric_title;
    public static final int turnOff = R.string.turn_off;
    public static final int turnOn = R.string.turn_on;
}
