package app.attrs;

import com.cydalor.cydalor_core.R;

/**
 * The deposit framework's text sizes.
 */
public final class DimenRes {
    public static final int largeText = R.dimen.largeText;
    public static final int smallText = R.dimen.smallText;
    public static final int countdownText = R.dimen.countdownText;
}
