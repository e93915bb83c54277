package com.cydalor.cydalor_core;

/**
 * The banking app's resource ids (id).
 */
public final class Id {
    public static final int accessCodeInput = R.id.accessCodeInput;
    public static final int accessCodeLayout = R.id.accessCodeLayout;
    public static final int buttonLayout = R.id.buttonLayout;
    public static final int challengeContainer = R.id.challengeContainer;
    public static final int challengeTable = R.id.challengeTable;
    public static final int deliveryLayout = R.id.deliveryLayout;
    public static final int emailInput = R.id.emailInput;
    public static final int emailLayout = R.id.emailLayout;
    public static final int formContainer = R.id.formContainer;
    public static final int mfaTitle = R.id.mfaTitle;
    public static final int nextButton = R.id.nextButton;
    public static final int optionButton = R.id.optionButton;
    public static final int optionContainer = R.id.optionContainer;
    public static final int progressBar = R.id.progressBar;
    public static final int rememberDeviceLabel = R.id.rememberDeviceLabel;
    public static final int rememberDeviceSwitch = R.id.rememberDeviceSwitch;
    public static final int resendButton = R.id.resendButton;
    public static final int resendLayout = R.id.resendLayout;
    public static final int userNameText = R.id.userNameText;
}
