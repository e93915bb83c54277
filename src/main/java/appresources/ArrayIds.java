package appresources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (array).
 */
public final class ArrayIds {
    public static final int banner_lines = R.array.banner_lines;
    public static final int header_lines = R.array.header_lines;
}
