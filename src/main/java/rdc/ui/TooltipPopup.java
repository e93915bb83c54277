/*
 * Shows a themed tooltip bubble in a PopupWindow, with an arrow placed so that it points at the
 * centre of an anchor view. TooltipBuilder starts from ThemeColors defaults, inflates the tooltip
 * layout and builds the popup. If an anchor was set, it shows the popup at once and registers a
 * dismiss listener that clears the static showing flag. Pressing the dismiss button writes false
 * under the preference key in the "RDCSettings" SharedPreferences, which is the same flag that
 * suppressPrompt writes and isPromptEnabled reads. That flag defaults to true, so a prompt stays
 * enabled until it is dismissed or suppressed.
 */
package rdc.ui;


import app.ui.ThemeColors;
import app.ui.UiUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import com.cydalor.cydalor_core.R;

public class TooltipPopup extends PopupWindow {

    private final Button dismissButton;
    private final View contentView;
    final Guideline arrowGuideline;
    int xOffset;
    int yOffset;
    /**
     * Static and shared by every instance. show sets it, and only the listener added in
     * TooltipBuilder.build clears it, so a popup built without the builder never resets it.
     */
    private static boolean showing = false;
    private final Context context;
    private final String preferenceKey;

    /**
     * Fraction of the popup width, from 0 at the left edge to 1 at the right, at which the arrow
     * guideline sits. show overwrites it, and the adjusted value carries into later calls.
     */
    private float arrowPercent;

    /**
     * The popup is focusable (last super argument true). It is measured unconstrained, and the
     * width is fixed to that natural width, which show then uses for all of its arrow placement
     * maths.
     */
    public TooltipPopup(View view, Context context, String message, String buttonText, int textColor, int buttonColor, int iconTint, int iconResId, float arrowPercent, String prefSuppressKey)
    {
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.preferenceKey = prefSuppressKey;
        this.arrowPercent = arrowPercent;
        this.contentView = view;
        final TextView popupText = view.findViewById(R.id.tooltipMessage);
        popupText.setText(message);
        popupText.setTextColor(textColor);

        if(iconResId != 0)
        {
            // The icon drawable is tinted with textColor, while iconTint colours only the
            // background and arrow images below.
            popupText.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
            popupText.getCompoundDrawables()[0].setTint(textColor);
        }

        ((ImageView)view.findViewById(R.id.tooltipBackgroundImage)).setColorFilter(iconTint);
        ((ImageView)view.findViewById(R.id.tooltipArrowImage)).setColorFilter(iconTint);

        arrowGuideline = view.findViewById(R.id.tooltipArrowGuideline);
        arrowGuideline.setGuidelinePercent(arrowPercent);
        this.arrowPercent = arrowPercent;

        dismissButton = view.findViewById(R.id.tooltipButton);
        dismissButton.setTextColor(buttonColor);
        dismissButton.setText(buttonText);

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        this.setWidth(view.getMeasuredWidth());
    }

    public static void suppressPrompt(Context context, String prefKey) {
        SharedPreferences prefs = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKey, false);
        editor.apply();
    }
    /**
     * Requires an Activity context because of the cast to Activity for the screen width. The click
     * listener is set again on every call.
     */
    public void show(View anchorView)
    {
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(preferenceKey != null && !preferenceKey.isEmpty()) {
                    SharedPreferences prefs = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(preferenceKey, false);
                    editor.apply();
                }
                dismiss();
            }
        });
        float screenWidth = UiUtils.getScreenWidth((Activity) context);

        // An empty ColorDrawable gives the window a transparent background.
        this.setBackgroundDrawable(new ColorDrawable());
        float anchorXPositionOnScreen = anchorView.getX() + (anchorView.getWidth() / 2f);


        float spaceToTheRightofAnchor = screenWidth - anchorXPositionOnScreen;

        // Move the arrow so the popup stays on screen while pointing at the anchor's centre
        if (spaceToTheRightofAnchor < (contentView.getMeasuredWidth() * (1f - arrowPercent))) {
            // The arrow is moved right when the popup would run past the right edge. With screen
            // width 1080, an anchor at x 900 and width 100, the centre is 950 and 130 px are free.
            // A 600 px popup at 0.5 needs 300, so the arrow moves to 1 - 130/600 ≈ 0.783.
            arrowPercent = 1f - (spaceToTheRightofAnchor / contentView.getMeasuredWidth());
        } else if(anchorXPositionOnScreen < contentView.getMeasuredWidth() * arrowPercent) {
            // The arrow is moved left when there is too little room on the left. With the centre
            // at 100 and a 600 px popup at 0.5 needing 300, the arrow moves to 100/600 ≈ 0.167.
            arrowPercent = (anchorXPositionOnScreen) / contentView.getMeasuredWidth();
        }

        arrowGuideline.setGuidelinePercent(arrowPercent);
        // Shifts the popup left so the arrow lands on the anchor's centre. For the right-edge
        // example this is 50 - 600 × 0.783 ≈ -420, which puts the arrow 470 px in, at the anchor's
        // left plus 50.
        xOffset = (int) ((anchorView.getWidth() / 2) + (-1 * (contentView.getMeasuredWidth() * arrowPercent)));
        // showAsDropDown places the popup under the anchor, so moving it up by the anchor height
        // plus the popup height puts its bottom at the anchor's top.
        yOffset = -1 * (anchorView.getHeight() + contentView.getMeasuredHeight());
        this.showAsDropDown(anchorView, xOffset, yOffset);
        showing = true;
    }



    /**
     * Returns true when the key was never written, so prompts are on until suppressed.
     */
    public static boolean isPromptEnabled(Context context, String prefKey) {
        SharedPreferences prefs = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
        return prefs.getBoolean(prefKey, true);
    }

    public static boolean isTooltipShowing() {
        return showing;
    }

    public static class TooltipBuilder {
        private final Context context;
        private String text = "";

        private String buttonText;
        private int textColor;
        private int buttonColor;

        private int iconTint;

        private int iconResId = 0;
        private float arrowPercent = .5f;

        /**
         * An empty key makes the dismiss button skip the preference write, so the tooltip is not
         * suppressed.
         */
        private String preferenceKey = "";

        private View anchorView;

        /**
         * Colours come from the ThemeColors singleton at construction, and the button text comes
         * from a string resource.
         */
        public TooltipBuilder(Context context) {
            this.context = context;
            ThemeColors colors = ThemeColors.getInstance();
            textColor = colors.getPlainTextColor(context);
            buttonColor = colors.getAccentColor(context);
            iconTint = colors.getPrimaryColor(context);
            buttonText = context.getString(R.string.tooltipButtonText);
        }

        public TooltipBuilder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Shows the popup only when an anchor was set. Otherwise the caller must call show itself.
         */
        public TooltipPopup build() {
            final View view =
                    LayoutInflater.from(context).inflate(R.layout.tooltip_popup, null);

            final TooltipPopup popup = new TooltipPopup(view, context, text, buttonText, textColor, buttonColor, iconTint, iconResId, arrowPercent, preferenceKey);
            if(anchorView != null) {
                popup.show(anchorView);
            }
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showing = false;
                }
            });
            return popup;
        }

        public TooltipBuilder setAnchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public TooltipBuilder setPreferenceKey(String key) {
            this.preferenceKey = key;
            return this;
        }

        public TooltipBuilder setIconResource(int resId) {
            this.iconResId = resId;
            return this;
        }

        public TooltipBuilder setArrowPercent(float percent) {
            this.arrowPercent = percent;
            return this;
        }
    }

}
