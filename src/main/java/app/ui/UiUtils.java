/*
 * Static helpers for view styling, theme lookups, orientation, the keyboard and dialogs; the class
 * is abstract and declares only static methods. Colors come from the ThemeColors singleton, so
 * toolbars and dialog icons follow whatever that instance holds when a helper runs.
 * toggleOrientationLock() and restoreOrientation() work as a pair: the first pins the current
 * orientation, the second restores the one declared for the activity.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.webkit.WebViewFeature;
import com.cydalor.cydalor_core.R;

import app.attrs.AppExecutors;

public abstract class UiUtils {

    /**
     * Resolve an attribute color from the current theme.
     * @param ctx Context
     * @param attr theme attribute (e.g. android.R.attr.colorAccent)
     * @return color int
     */
    public static int resolveThemeColor(Context ctx, int attr) {
        // Works for attributes that point at a color resource, because the resolved resourceId is
        // passed to ContextCompat.getColor. An attribute holding a literal color has no resource
        // id to look up.
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(attr, tv, true);
        return ContextCompat.getColor(ctx, tv.resourceId);
    }

    /**
     * Get night mode bits from context
     */
    public static int getNightMode(Context ctx) {
        // Masking uiMode leaves only the night bits: UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
        // UI_MODE_NIGHT_UNDEFINED.
        return ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * Load a mutated copy of a drawable tinted with the given color
     * @param ctx Context
     * @param resId drawable resource id
     * @param color tint color
     * @return tinted Drawable
     */
    public static Drawable tintDrawable(Context ctx, int resId, int color) {
        // mutate() gives this drawable its own state, so the filter does not spread to other
        // drawables loaded from the same resource. SRC_IN keeps the icon's alpha shape and
        // replaces its color.
        Drawable drawable = ContextCompat.getDrawable(ctx, resId).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static int getScreenWidth(Activity activity) {
        ThemeColors theme = ThemeColors.getInstance();
        Point size = theme.getWindowSize(activity);
        return size.x;
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null)
            return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;

        // Acts only while the input method is active. Hiding uses the given view's window token,
        // so the view must be attached to a window.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return;
        }
    }

    public static void toggleOrientationLock(Activity activity) {
        try
        {
            // Locks to the sensor variant of the current orientation, so the device can still flip
            // 180 degrees but cannot switch between portrait and landscape. Any other orientation
            // value leaves the request unchanged.
            switch (activity.getResources().getConfiguration().orientation)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void restoreOrientation(Activity activity) {
        try {
            // Reads the orientation declared for this activity in the manifest and requests it
            // again, undoing toggleOrientationLock(). If the lookup fails, the error is printed
            // and the orientation stays as it is.
            ActivityInfo act_info = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA);
            activity.setRequestedOrientation(act_info.screenOrientation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void animateIconSpin(ImageView iconView, float fromScale, float toScale) {
        // Rotation from 0 to 360, scaling from fromScale to toScale on both axes, and a fade-in
        // from 0 to 1 all run together over 400 ms. For example, 0.5 to 1.0 grows the icon to full
        // size while it appears.
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator spinX = ObjectAnimator.ofFloat(iconView, "rotation",0,360);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(iconView, "scaleX", fromScale,toScale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(iconView, "scaleY",fromScale,toScale);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(iconView, "alpha",0,1);

        set.playTogether(spinX, scaleX, scaleY, alpha);
        set.setDuration(400);
        set.start();
    }

    public static void tintButtonIcons(@NonNull AppCompatButton button, @ColorInt int tintColor) {
        // Covers the start, top, end and bottom compound drawables and skips empty slots.
        for (Drawable drawable : button.getCompoundDrawablesRelative()) {
            if (drawable != null)
                DrawableCompat.setTint(DrawableCompat.wrap(drawable), tintColor);
        }
    }

    public static void styleToolbar(Context mContext, Toolbar toolbar) {
        // Requires an Activity context, because the status bar color is set through that
        // activity's window.
        ThemeColors theme = ThemeColors.getInstance();

        ((Activity)mContext).getWindow().setStatusBarColor(theme.getStatusBarColor(mContext));

        toolbar.setBackgroundColor(theme.getToolbarColor(mContext));

        // Toolbar icons are recolored with the stroke color only when the theme is customized;
        // otherwise they keep their own tint.
        if (theme.isCustomized())
        {
            int toolbarIconColor = theme.getStrokeColor(mContext);
            Drawable navIcon = toolbar.getNavigationIcon();
            if (navIcon != null)
            {
                navIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_ATOP);
            }
            Drawable menuIcon = toolbar.getOverflowIcon();
            if (menuIcon != null)
            {
                menuIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public static void applyForceDark(Context context, WebSettings settings) {
        // Force-dark needs API 29 and a WebView that supports it. The setting follows the app's
        // night mode, and an undefined night mode leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            switch (getNightMode(context)) {
                case Configuration.UI_MODE_NIGHT_NO:
                    settings.setForceDark(WebSettings.FORCE_DARK_OFF);
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    settings.setForceDark(WebSettings.FORCE_DARK_ON);
                    break;
            }
        }
    }

    public static void showInfoDialog(Context context, String title, String message) {
        // Building and showing the dialog is handed to AppExecutors' mainThread() executor, since
        // dialogs are created on the UI thread.
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dialog is not cancelable, so back presses and outside taps do nothing and
                // the positive button is the only way to dismiss it.
                builder
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(tintDrawable(context,
                                R.drawable.dialog_icon,
                                ThemeColors.getInstance().getWarningColor(context)))
                        .setCancelable(false)
                        .setPositiveButton(context.getResources().getString(R.string.dialogButton),
                                (dialog, id) -> dialog.dismiss());

                builder.create().show();
            }
        });
    }
}
