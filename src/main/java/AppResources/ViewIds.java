package AppResources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (id).
 */
public final class ViewIds {
    public static final int accountLayout = R.id.accountLayout;
    public static final int accountSpinner = R.id.accountSpinner;
    public static final int amountEdit = R.id.amountEdit;
    public static final int backImage = R.id.backImage;
    public static final int backLayout = R.id.backLayout;
    public static final int backPicture = R.id.backPicture;
    public static final int closeItem = R.id.closeItem;
    public static final int depositButton = R.id.depositButton;
    public static final int frontImage = R.id.frontImage;
    public static final int frontLayout = R.id.frontLayout;
    public static final int frontPicture = R.id.frontPicture;
    public static final int headerImage = R.id.header_image;
    public static final int mainLayout = R.id.mainLayout;
    public static final int snackbarAnchor = R.id.snackbarAnchor;
    public static final int snackbarText = com.google.android.material.R.id.snackbar_text;
    public static final int titleIcon = R.id.dialog_title_icon;
    public static final int titleText = R.id.dialog_title_text;
    public static final int toolbar = R.id.toolbar;
    public static final int webContainer = R.id.webContainer;
    public static final int webView = R.id.webView;
}
