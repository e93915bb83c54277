package com.cydalor.cydalor_core;

/**
 * The banking app's resource ids (layout).
 */
public final class Layout2 {
    public static final int accessCodeOptionRow = R.layout.access_code_option_row;
    public static final int activityMfa = R.layout.activity_mfa;
    public static final int deliveryOptionRow = R.layout.delivery_option_row;
}
