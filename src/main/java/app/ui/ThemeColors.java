/*
 * Central, mutable theme settings shared through a lazily created singleton. Each color is a pair:
 * a color resource id and a fallback ARGB int. Its getter returns the fallback when the id is 0,
 * and otherwise resolves the resource through ContextCompat against the given Context. Fields are
 * public and are read when views are built, such as in the view holders' constructors, so later
 * changes do not restyle views that already exist. The class also carries optional images, flags,
 * a US currency format, and window size and density helpers.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ThemeColors {
    // Color resource ids; a value of 0 selects the matching fallback color below
    public int themeResId = -1;
    public int backgroundRes = android.R.color.background_light;
    public int toolbarRes = android.R.color.holo_blue_dark;
    public int statusBarRes = android.R.color.black;
    public int tintRes = android.R.color.holo_blue_light;
    public int secondaryTintRes = android.R.color.holo_blue_light;

    public int textRes = android.R.color.black;
    public int hintRes = android.R.color.darker_gray;
    public int highlightRes = android.R.color.holo_blue_dark;
    public int textColorRes = android.R.color.black;

    public int transparentRes = android.R.color.transparent;
    public int mutedRes = android.R.color.darker_gray;
    public int dangerRes = android.R.color.holo_red_dark;
    public int warningRes = android.R.color.holo_orange_dark;
    public int successRes = android.R.color.holo_green_dark;

    public int surfaceRes = android.R.color.white;
    /**
     * Stroke is the only pair whose id and fallback both start at 0, which keeps isCustomized()
     * false until either one is set.
     */
    public int strokeRes = 0;
    public int errorRes = android.R.color.holo_red_dark;
    public int inverseTextRes = android.R.color.white;
    public int primaryRes = android.R.color.holo_blue_dark;
    public int accentRes = android.R.color.holo_blue_light;
    public int plainTextRes = android.R.color.white;

    // Fallback color values used when the matching resource id is 0
    public int backgroundColor       = 0xFFCCCCCC;
    public int toolbarColor          = 0xFF0000FF;
    public int statusBarColor        = 0xFF000000;
    public int tintColor             = 0xFF00FFFF;
    public int secondaryTintColor    = 0xFF00FFFF;
    public int textColor             = 0xFF000000;
    public int hintColor             = 0xFF444444;
    public int highlightColor        = 0xFF0000FF;
    public int errorColor            = 0xFFFF0000;
    public int inverseTextColor      = 0xFFFFFFFF;
    public int surfaceColor          = 0xFFFFFFFF;
    public int strokeColor           = 0;
    public int textColorFallback     = 0xFF000000;
    public int transparentColor = 0x00000000;
    public int primaryColor = 0xFF0000FF;
    public int accentColor = 0xFF00FFFF;
    public int plainTextColor = -1;
    public int mutedColor = -12303292;
    public int dangerColor = -65536;
    /**
     * Color.rgb always yields a fully opaque color.
     */
    public int warningColor = Color.rgb(255, 159, 10);
    public int successColor = -16711936;
    /**
     * Shared by every caller. The cast holds because the US currency instance is a DecimalFormat,
     * which has the prefix and suffix setters used in the constructor.
     */
    public final DecimalFormat currencyFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);


    /**
     * When set, PreviewViewHolder shows it as soon as a holder is created; null leaves that image
     * view untouched.
     */
    public Bitmap backgroundImage = null;
    public Bitmap imageLogo = null;

    public boolean showColorThumbs = true;
    public boolean animateChanges = true;
    public boolean showEdgeInstructions = false;

    /**
     * Customization is detected only from the stroke pair. A nonzero stroke id or stroke color
     * turns on stroke coloring in getStrokeColor() and toolbar icon tinting in
     * UiUtils.styleToolbar().
     */
    public boolean isCustomized() {
        return strokeRes != 0 || strokeColor != 0;
    }

    /**
     * Hook for styling a button; does nothing by default.
     */
    public void applyButtonStyle(Context ctx,
                                 MaterialButton btn,
                                 boolean isPrimary) {
    }


    /**
     * This holder class is initialized on the first getInstance() call, and JVM class
     * initialization makes every call share one instance, even when first calls run concurrently.
     */
    private static abstract class InstanceHolder {
        private static final ThemeColors instance = new ThemeColors();
    }

    public static ThemeColors getInstance() {
        return InstanceHolder.instance;
    }

    public ThemeColors() {
        // Negative amounts get a leading minus, so -12.5 formats as -$12.50.
        currencyFormat.setNegativePrefix("-$");
        currencyFormat.setNegativeSuffix("");
    }

    /**
     * On API 30 and up, the size is the current window bounds minus navigation bar and display
     * cutout insets, counted even while hidden. For example, bounds of 1080x2400 with a 126 px
     * bottom bar give 1080x2274. Earlier versions take the default display's size. Results are in
     * pixels.
     */
    public Point getWindowSize(Context mContext) {
        Point windowSize = new Point();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            Insets systemBars = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            int windowInsetsHorizontal = systemBars.right + systemBars.left;
            int windowInsetsVertical = systemBars.top + systemBars.bottom;

            windowSize.x = bounds.width() - windowInsetsHorizontal;
            windowSize.y = bounds.height() - windowInsetsVertical;


        } else {
            Display display = windowManager.getDefaultDisplay();
            display.getSize(windowSize);
        }
        return windowSize;
    }

    /**
     * Returns the display density scale, 1.0 at 160 dpi, used as px = dp x density.
     */
    public float getScreenDensity(Context context) {
        Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        disp.getMetrics(outMetrics);
        return outMetrics.density;
    }

    /**
     * Like every getter below, this returns the fallback field when the id is 0, else the resource
     * color. With the defaults, accentRes points at android.R.color.holo_blue_light; after setting
     * accentRes = 0, the getter returns accentColor, 0xFF00FFFF.
     */
    public int getAccentColor(Context context) {
        return accentRes == 0 ? accentColor : ContextCompat.getColor(context, accentRes);
    }

    public int getBackgroundColor(Context context) {
        return backgroundRes == 0 ? backgroundColor : ContextCompat.getColor(context, backgroundRes);
    }

    /**
     * Reads the textRes/textColor pair. getTextColor() uses the separate
     * textColorRes/textColorFallback pair, so the two results can differ.
     */
    public int getButtonTextColor(Context context) {
        return textRes == 0 ? textColor : ContextCompat.getColor(context, textRes);
    }

    public int getDangerColor(Context context) {
        return dangerRes == 0 ? dangerColor : ContextCompat.getColor(context, dangerRes);
    }

    public int getErrorColor(Context context) {
        return errorRes == 0 ? errorColor : ContextCompat.getColor(context, errorRes);
    }

    public int getHighlightColor(Context context) {
        return highlightRes == 0 ? highlightColor : ContextCompat.getColor(context, highlightRes);
    }

    public int getHintColor(Context context) {
        return hintRes == 0 ? hintColor : ContextCompat.getColor(context, hintRes);
    }

    public int getInverseTextColor(Context context) {
        return inverseTextRes == 0 ? inverseTextColor : ContextCompat.getColor(context, inverseTextRes);
    }

    public int getMutedColor(Context context) {
        return mutedRes == 0 ? mutedColor : ContextCompat.getColor(context, mutedRes);
    }

    public int getPlainTextColor(Context context) {
        return plainTextRes == 0 ? plainTextColor : ContextCompat.getColor(context, plainTextRes);
    }

    public int getPrimaryColor(Context context) {
        return primaryRes == 0 ? primaryColor : ContextCompat.getColor(context, primaryRes);
    }

    public int getStatusBarColor(Context context) {
        return statusBarRes == 0 ? statusBarColor : ContextCompat.getColor(context, statusBarRes);
    }

    /**
     * Returns 0, fully transparent, unless the theme is customized. Once it is, a 0 id falls back
     * to strokeColor: strokeRes = 0 with strokeColor = 0xFF112233 returns 0xFF112233.
     */
    public int getStrokeColor(Context context) {
        if (!isCustomized()) return 0;
        return strokeRes == 0 ? strokeColor : ContextCompat.getColor(context, strokeRes);
    }

    public int getSuccessColor(Context context) {
        return successRes == 0 ? successColor : ContextCompat.getColor(context, successRes);
    }

    public int getSurfaceColor(Context context) {
        return surfaceRes == 0 ? surfaceColor : ContextCompat.getColor(context, surfaceRes);
    }

    public int getTextColor(Context context) {
        return textColorRes == 0 ? textColorFallback : ContextCompat.getColor(context, textColorRes);
    }

    public int getTintColor(Context context) {
        return tintRes == 0 ? tintColor : ContextCompat.getColor(context, tintRes);
    }

    public int getSecondaryTintColor(Context context) {
        return secondaryTintRes == 0 ? secondaryTintColor : ContextCompat.getColor(context, secondaryTintRes);
    }

    public int getToolbarColor(Context context) {
        return toolbarRes == 0 ? toolbarColor : ContextCompat.getColor(context, toolbarRes);
    }

    public int getTransparentColor(Context context) {
        return transparentRes == 0 ? transparentColor : ContextCompat.getColor(context, transparentRes);
    }

    public int getWarningColor(Context context) {
        return warningRes == 0 ? warningColor : ContextCompat.getColor(context, warningRes);
    }
}
