package res;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (id).
 */
public final class ViewIds {
    public static final int appSettingsLink = R.id.appSettingsLink;
    public static final int appSettingsPage = R.id.appSettingsPage;
    public static final int biometricArea = R.id.biometricArea;
    public static final int biometricText = R.id.biometricText;
    public static final int biometricTitle = R.id.biometricTitle;
    public static final int deleteSavedLink = R.id.deleteSavedLink;
    public static final int deviceArea = R.id.deviceArea;
    public static final int deviceText = R.id.deviceText;
    public static final int dialogHeader = R.id.dialog_title;
    public static final int dialogIcon = R.id.dialog_icon;
    public static final int dialogImage = R.id.dialog_icon;
    public static final int dialogMessage = R.id.dialog_message;
    public static final int dialogText = R.id.dialog_message;
    public static final int dialogTitle = R.id.dialog_title;
    public static final int fingerprintInfoRow = R.id.fingerprintInfoRow;
    public static final int fingerprintLabel = R.id.fingerprintLabel;
    public static final int fingerprintRow = R.id.fingerprintRow;
    public static final int fingerprintSwitch = R.id.fingerprintSwitch;
    public static final int forgetDeviceButton = R.id.forgetDeviceButton;
    public static final int headerTitle = R.id.toolbar_title;
    public static final int legalNotices = R.id.legalNotices;
    public static final int mainLayout = R.id.mainLayout;
    public static final int map = R.id.map;
    public static final int nothingSavedArea = R.id.nothingSavedArea;
    public static final int nothingSavedText = R.id.nothingSavedText;
    public static final int pageTitle = R.id.pageTitle;
    public static final int passwordArea = R.id.passwordArea;
    public static final int passwordText = R.id.passwordText;
    public static final int portraitCheckBox = R.id.portraitCheckBox;
    public static final int rateAppLink = R.id.rateAppLink;
    public static final int removePasswordButton = R.id.removePasswordButton;
    public static final int removeUserButton = R.id.removeUserButton;
    public static final int resetHelpLink = R.id.resetHelpLink;
    public static final int savedUserArea = R.id.savedUserArea;
    public static final int savedUserText = R.id.savedUserText;
    public static final int settingsPage = R.id.settingsPage;
    public static final int snackbarText = com.google.android.material.R.id.snackbar_text;
    public static final int stopBiometricButton = R.id.stopBiometricButton;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarLogo = R.id.toolbar_logo;
    public static final int toolbarSecondaryView = R.id.toolbarSecondaryView;
    public static final int toolbarTitle = R.id.toolbar_title;
    public static final int webViewContainer = R.id.webViewContainer;
}
