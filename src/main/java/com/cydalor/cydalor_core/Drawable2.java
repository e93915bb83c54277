package com.cydalor.cydalor_core;

/**
 * The banking app's resource ids (drawable).
 */
public final class Drawable2 {
    public static final int ic_error = R.drawable.ic_error;
    public static final int ic_fingerprint = R.drawable.ic_fingerprint;
    public static final int item_background = R.drawable.item_background;
    public static final int status_item_background = R.drawable.status_item_background;
    public static final int toolbar_logo = R.drawable.toolbar_logo;
}
