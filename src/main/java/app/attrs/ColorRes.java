package app.attrs;

import com.cydalor.cydalor_core.R;

/**
 * The deposit framework's colours.
 */
public final class ColorRes {
    public static final int textColor = R.color.textColor;
    public static final int highlightColor = R.color.highlightColor;
    public static final int outlineColor = R.color.outlineColor;
    public static final int shadowColor = R.color.shadowColor;
    public static final int checkBackground = R.color.checkBackground;
    public static final int highlight = R.color.highlight;
    public static final int checkInk = R.color.checkInk;
    public static final int rearCheckBackground = R.color.rearCheckBackground;
    public static final int trackInactive = R.color.trackInactive;
}
