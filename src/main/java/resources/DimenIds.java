package resources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (dimen).
 */
public final class DimenIds {
    public static final int formWidth = R.dimen.formWidth;
}
