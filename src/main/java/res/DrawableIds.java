package res;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (drawable).
 */
public final class DrawableIds {
    public static final int fingerprintIcon = R.drawable.ic_fingerprint;
    public static final int legalIcon = R.drawable.legal_icon;
}
