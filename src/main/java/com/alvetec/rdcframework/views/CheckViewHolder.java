/*
 * Binds one scanned check to a row of views and turns taps and typing on that row into deposit
 * actions. The constructor looks up every child view, styles it from the shared theme and attaches
 * listeners once. bindCheck then fills the row from a ScanPage and stores it in `check`.
 * submitDeposit later reads `check` to push the typed amount into the deposit model. Images arrive
 * through the two bitmap callbacks, and a posted layout pass decides whether the details text
 * overflows its area.
 */
package com.alvetec.rdcframework.views;

import analytics.Analytics;
import app.camera.CameraViewModel;
import app.deposit.NetworkManager;
import app.scan.DepositModel;
import app.scan.ErrorCodes;
import app.scan.ScanPage;
import app.ui.ThemeColors;
import app.ui.UiUtils;

import deposit.ui.DepositActions;

import rdc.ui.TooltipPopup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cydalor.cydalor_core.R;
import com.google.android.material.button.MaterialButton;

public class CheckViewHolder extends RecyclerView.ViewHolder {
    /**
     * The context, actions and provider are captured once in the constructor and shared by every
     * listener created there, so one holder always reports to the same screen.
     */
    private final Context context;
    private final DepositActions actions;
    private final CameraViewModel dataProvider;

    /**
     * Screen density taken from the theme in the constructor; the posted overflow check multiplies
     * dp sizes by it to get pixels.
     */
    private float density;

    public final MaterialButton takePhotoButton;
    public final MaterialButton deleteButton;

    public final BorderedImageView frontImage;
    public final AppCompatImageButton frontPlaceholder;

    public final BorderedImageView backImage;
    public final AppCompatImageButton backPlaceholder;

    public final AppCompatTextView titleText;
    public final RDCEditText amountEdit;

    public final ConstraintLayout detailsLayout;
    public final ImageView statusIcon;
    public final ImageView itemsIcon;
    public final AppCompatTextView statusText;
    public final AppCompatTextView detailsText;
    public final AppCompatTextView moreText;
    public final ProgressBar progressBar;
    /**
     * Kept as a field so bindCheck can attach it to detailsLayout only when the check has issues,
     * and detach it otherwise.
     */
    public final View.OnClickListener detailsClickListener;

    /**
     * The page currently bound by bindCheck, or null when the row is bound empty; submitDeposit
     * returns early on null.
     */
    private ScanPage check;

    /**
     * Reads the amount field, turns it into a number and hands it to the deposit model for the
     * bound check, then hides the keyboard and drops focus.
     */
    private void submitDeposit() {
        try {
            if (check == null) {
                return;
            }

            DepositModel model = DepositModel.getInstance();
            ThemeColors themeColors = ThemeColors.getInstance();

            String amount = amountEdit.getText().toString();
            // Only text holding "$" goes through the theme's currency parser, whose result is
            // turned back into a string; plain input such as "12.34" skips parsing.
            if (amount.contains("$")) {
                amount = themeColors.currencyFormat.parse(amount).toString();
            }

            // Empty text counts as 0; anything Double.parseDouble rejects throws and is caught
            // below, so the model is not updated and the keyboard stays open.
            double depositAmount = amount.length() > 0 ? Double.parseDouble(amount) : 0;

            UiUtils.hideKeyboard(context, amountEdit);

            amountEdit.clearFocus();

            // The update goes to the deposit currently held in the provider's live data, together
            // with the bound check.
            model.updateDepositItemAmount(dataProvider.getDepositLiveData().getValue(), check, depositAmount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the front thumbnail when loadItemImage delivers a bitmap and shows the camera
     * placeholder when it delivers null, so stale images are cleared.
     */
    private final ScanPage.BitmapCallback frontBitmapCallback = new ScanPage.BitmapCallback() {
        @Override public void onBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                frontImage.setImageBitmap(bitmap);
                frontPlaceholder.setVisibility(View.INVISIBLE);
            } else {
                frontImage.setImageDrawable(null);
                frontPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * For a non-null bitmap the back slot shows a mutated, tinted, half-transparent endorsement
     * icon instead of the bitmap itself; null brings the camera placeholder back.
     */
    private final ScanPage.BitmapCallback backBitmapCallback = new ScanPage.BitmapCallback() {
        @Override public void onBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                int iconTint = UiUtils.resolveThemeColor(context, android.R.attr.textColorSecondary);
                Drawable icon = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_endorsement);
                // mutate gives this drawable its own state, so the tint and alpha set next do not
                // change other users of the same resource.
                icon = icon.mutate();
                icon.setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_IN));
                icon.setAlpha(128);

                backImage.setImageDrawable(icon);
                backPlaceholder.setVisibility(View.INVISIBLE);
            } else {
                backImage.setImageDrawable(null);
                backPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Looks up and styles every child view and wires all listeners once; per-check content is
     * applied later by bindCheck, so a recycled holder keeps these listeners.
     */
    public CheckViewHolder(final Context context, final DepositActions actions, final CameraViewModel dataProvider, View itemView) {
        super(itemView);

        final ThemeColors themeColors = ThemeColors.getInstance();
        this.density = themeColors.getScreenDensity(context);

        this.context = context;
        this.actions = actions;
        this.dataProvider = dataProvider;

        this.takePhotoButton = itemView.findViewById(R.id.takePhotoButton);
        themeColors.applyButtonStyle(context, takePhotoButton, true);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.log(Analytics.AnalyticsEvent.takePhotos);
                actions.takePhotos();
            }
        });

        this.deleteButton = itemView.findViewById(R.id.deleteButton);
        themeColors.applyButtonStyle(context, deleteButton, true);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.log(Analytics.AnalyticsEvent.deleteItem);
                // Removes whatever page the provider reports as current, not the `check` field of
                // this holder.
                dataProvider.removeItem(dataProvider.getCurrentPage());
            }
        });

        // On API levels below 23 the button icons get the theme tint applied explicitly through
        // UiUtils.
        if (Build.VERSION.SDK_INT < 23) {
            UiUtils.tintButtonIcons(takePhotoButton, themeColors.getTintColor(context));
            UiUtils.tintButtonIcons(deleteButton, themeColors.getTintColor(context));
        }

        this.frontImage = itemView.findViewById(R.id.frontImage);
        frontImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.log(Analytics.AnalyticsEvent.takePhotosFront);
                // The first argument selects the side: true here for the front, false in the back
                // image's listener below.
                actions.showCamera(true, false);
            }
        });

        this.frontPlaceholder = itemView.findViewById(R.id.frontPlaceholder);

        frontImage.setBackgroundColor(themeColors.getBackgroundColor(context));
        frontPlaceholder.setImageDrawable(UiUtils.tintDrawable(context, R.drawable.ic_camera, themeColors.getTintColor(context)));

        this.backImage = itemView.findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.log(Analytics.AnalyticsEvent.takePhotosBack);
                actions.showCamera(false, false);
            }
        });

        this.backPlaceholder = itemView.findViewById(R.id.backPlaceholder);
        // Starts disabled; bindCheck enables it only when hasSize is true and hasOriginalSize is
        // false.
        backPlaceholder.setEnabled(false);

        backImage.setBackgroundColor(themeColors.getBackgroundColor(context));
        backPlaceholder.setImageDrawable(UiUtils.tintDrawable(context, R.drawable.ic_camera, themeColors.getTintColor(context)));

        this.titleText = itemView.findViewById(R.id.titleText);

        RDCEditText amountEdit = this.amountEdit = itemView.findViewById(R.id.amountEdit);
        // The Done key submits and returns true, consuming the action; other actions return false
        // and fall through to default handling.
        amountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitDeposit();

                    return true;
                }

                return false;
            }
        });
        // Releasing the back key, which usually closes the soft keyboard, also submits, so an
        // amount is not lost when the keyboard is dismissed.
        amountEdit.setKeyImeListener(new RDCEditText.KeyImeListener() {
            @Override public void onKeyEvent(int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    submitDeposit();
                }
            }
        });
        // Submits automatically once the second decimal digit has been typed
        amountEdit.addTextChangedListener(new TextWatcher() {
            // Set in onTextChanged and read in afterTextChanged, because the submit should run
            // only once the edit has been applied.
            boolean shouldSubmit = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reset on every change, so a flag left from an earlier edit never fires a later
                // submit.
                shouldSubmit = false;

                String currentText = s.toString();
                if (currentText.length() == 0) {
                    return;
                }

                // Example: "12.3" followed by typing "4" gives "12.34", start 4 and length 5, so 4
                // == 5 - 1 and the submit fires. Pasting or setting "12.34" at once has start 0,
                // and a third decimal such as "12.345" splits into a part of length 3, so neither
                // submits.
                String[] split = currentText.split("\\.");
                if (split.length >= 2) {
                    if (split[1].length() == 2) {
                        if (start == currentText.length() - 1) {
                            shouldSubmit = true;
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (shouldSubmit) {
                    submitDeposit();
                }
            }
        });
        titleText.setTextColor(themeColors.getButtonTextColor(context));
        amountEdit.setTextColor(themeColors.getMutedColor(context));

        this.detailsLayout = itemView.findViewById(R.id.detailsLayout);
        this.statusIcon = itemView.findViewById(R.id.statusIcon);
        this.itemsIcon = itemView.findViewById(R.id.itemsIcon);
        this.statusText = itemView.findViewById(R.id.statusText);
        this.detailsText = itemView.findViewById(R.id.detailsText);
        this.moreText = itemView.findViewById(R.id.moreText);
        this.progressBar = itemView.findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.INVISIBLE);

        // Suppresses the error-details tooltip prompt under its settings key before showing the
        // item errors, so the hint is not offered again once the user has opened the errors.
        this.detailsClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                TooltipPopup.suppressPrompt(context, "settings.deposit.showErrorDetailsTooltip");
                actions.showItemErrors();
            }
        };

        statusText.setTextColor(themeColors.getHintColor(context));
        detailsText.setTextColor(themeColors.getHintColor(context));
        moreText.setTextColor(themeColors.getHighlightColor(context));
    }

    /**
     * Shows the spinner while NetworkManager reports the check as in flight. bindCheck calls it,
     * and it can be called alone to refresh only the spinner without rebinding the rest.
     */
    public void updateProgress(ScanPage check) {
        if (NetworkManager.getInstance().isItemInFlight(check)) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the row from a check. A null check or context puts the row in a disabled, blank state
     * and returns. Otherwise buttons, thumbnails, borders, amount and status text are set. Any
     * exception inside the try is printed and stops binding partway, so views set before it keep
     * their new values.
     */
    public void bindCheck(ScanPage check) {
        DepositModel model = DepositModel.getInstance();
        ThemeColors themeColors = ThemeColors.getInstance();

        this.check = check;
        if (check == null || context == null) {
            takePhotoButton.setEnabled(false);
            deleteButton.setEnabled(false);
            takePhotoButton.setAlpha(0.5f);
            deleteButton.setAlpha(0.5f);

            frontImage.setImageBitmap(null);
            frontImage.setBorderColor(Color.TRANSPARENT);

            backImage.setImageBitmap(null);
            backImage.setBorderColor(Color.TRANSPARENT);
            backPlaceholder.setEnabled(false);
            backPlaceholder.setAlpha(0.5f);
            progressBar.setVisibility(View.INVISIBLE);

            amountEdit.setText("");

            detailsLayout.setOnClickListener(null);
            statusIcon.setVisibility(View.INVISIBLE);
            itemsIcon.setVisibility(View.INVISIBLE);
            statusText.setText("");
            detailsText.setText("");
            moreText.setVisibility(View.INVISIBLE);
            return;
        }

        try {
            // A new capture is offered only while neither hasSize nor hasOriginalSize holds; once
            // either side is present the button is dimmed to half alpha.
            takePhotoButton.setEnabled(!check.hasSize() && !check.hasOriginalSize());
            takePhotoButton.setAlpha(takePhotoButton.isEnabled() ? 1.0f : 0.5f);

            // Delete is enabled if the check has an amount, either side, or the provider reports a
            // positive item count.
            deleteButton.setEnabled((this.check.getPaperWidth() > 0) || this.check.hasSize() || this.check.hasOriginalSize() || dataProvider.getItemCountData().getValue() > 0);
            deleteButton.setAlpha(deleteButton.isEnabled() ? 1.0f : 0.5f);

            // showColorThumbs chooses the color or black-and-white image modes; each callback then
            // updates its own image and placeholder.
            if (themeColors.showColorThumbs) {
                model.loadItemImage(this.check, ScanPage.ColorMode.FRONTCOLOR, 0, frontBitmapCallback);
                model.loadItemImage(this.check, ScanPage.ColorMode.BACKCOLOR, 0, backBitmapCallback);
            } else {
                model.loadItemImage(this.check, ScanPage.ColorMode.FRONTBW, 0, frontBitmapCallback);
                model.loadItemImage(this.check, ScanPage.ColorMode.BACKBW, 0, backBitmapCallback);
            }

            updateProgress(check);

            backPlaceholder.setEnabled(this.check.hasSize() && !this.check.hasOriginalSize());
            backPlaceholder.setAlpha(backPlaceholder.isEnabled() ? 1.0f : 0.5f);

            // A positive value is shown through the theme's currency format. Because setText
            // replaces the whole text, the watcher sees start 0 and does not submit, unless the
            // result is a single character.
            if (this.check.getPaperWidth() > 0) {
                amountEdit.setText(themeColors.currencyFormat.format(this.check.getPaperWidth()));
            } else {
                amountEdit.setText("");
            }

            // Border priority: danger if pending issues exist, else warning if done issues exist,
            // else success. A side that is not present gets the neutral hint color.
            if (this.check.hasSize()) {
                if (this.check.hasPendingFront()) {
                    frontImage.setBorderColor(themeColors.getDangerColor(context));
                } else if (this.check.hasDoneFront()) {
                    frontImage.setBorderColor(themeColors.getWarningColor(context));
                } else {
                    frontImage.setBorderColor(themeColors.getSuccessColor(context));
                }
            } else {
                frontImage.setBorderColor(themeColors.getHintColor(context));
            }

            if (this.check.hasOriginalSize()) {
                if (this.check.hasPendingBack()) {
                    backImage.setBorderColor(themeColors.getDangerColor(context));
                } else if (this.check.hasDoneBack()) {
                    backImage.setBorderColor(themeColors.getWarningColor(context));
                } else {
                    backImage.setBorderColor(themeColors.getSuccessColor(context));
                }
            } else {
                backImage.setBorderColor(themeColors.getHintColor(context));
            }

            // An empty row hid the icon; every check shows one.
            statusIcon.setVisibility(View.VISIBLE);
            int pendingCount = this.check.countPending();
            int doneCount = this.check.countDone();
            // With no pending or done issues there is nothing to open, so the details click and
            // items icon are removed and only a complete or incomplete summary is shown.
            if (pendingCount == 0 && doneCount == 0) {
                detailsLayout.setOnClickListener(null);
                itemsIcon.setImageDrawable(null);
                itemsIcon.setVisibility(View.INVISIBLE);
                moreText.setVisibility(View.INVISIBLE);

                if (this.check.hasSize() && this.check.hasOriginalSize() && this.check.getPaperWidth() > 0) {
                    statusText.setText(context.getResources().getString(R.string.check_complete));
                    statusIcon.setImageDrawable(UiUtils.tintDrawable(context, R.drawable.ic_complete, themeColors.getSuccessColor(context)));
                    detailsText.setText("");
                    statusIcon.setAlpha(1.0f);
                } else {
                    statusText.setText(context.getResources().getString(R.string.check_incomplete));
                    statusIcon.setImageDrawable(UiUtils.tintDrawable(context, R.drawable.ic_warning, themeColors.getWarningColor(context)));
                    statusIcon.setAlpha(0.5f);
                    // Only the first missing piece is named, checked in the order front, back,
                    // amount. For example, hasSize true and hasOriginalSize false shows
                    // back_missing. A negative value from getPaperWidth falls to the empty case.
                    if (!this.check.hasSize()) {
                        detailsText.setText(context.getResources().getString(R.string.front_missing));
                    } else if (!this.check.hasOriginalSize()) {
                        detailsText.setText(context.getResources().getString(R.string.back_missing));
                    } else if (this.check.getPaperWidth() == 0) {
                        detailsText.setText(context.getResources().getString(R.string.amount_missing));
                    } else {
                        detailsText.setText("");
                    }
                }

                return;
            }

            // From here there is at least one issue, so tapping the details area opens the error
            // list.
            detailsLayout.setOnClickListener(detailsClickListener);
            itemsIcon.setImageDrawable(UiUtils.tintDrawable(context, R.drawable.ic_details, themeColors.getTintColor(context)));
            itemsIcon.setVisibility(View.VISIBLE);

            // Pending issues take precedence. With 2 pending and 3 done, the text uses the pending
            // plural with 2 and the danger icon; with 0 pending and 3 done, it uses the warnings
            // plural with 3.
            if (pendingCount > 0) {
                statusText.setText(context.getResources().getQuantityString(R.plurals.pending_issues, pendingCount, pendingCount));
                statusIcon.setImageDrawable(UiUtils.tintDrawable(context, R.drawable.ic_error_black, themeColors.getDangerColor(context)));
                statusIcon.setContentDescription(context.getResources().getString(R.string.content_desc_error_icon));
            } else {
                statusText.setText(context.getResources().getQuantityString(R.plurals.warnings, doneCount, doneCount));
                statusIcon.setImageDrawable(UiUtils.tintDrawable(context, R.drawable.ic_warning, themeColors.getWarningColor(context)));
                statusIcon.setContentDescription(context.getResources().getString(R.string.content_desc_warning_icon));
            }

            // Restore full opacity; the incomplete state dims the icon
            statusIcon.setAlpha(1.0f);


            // Builds an HTML list of front codes, then back codes, one bullet each, joined with
            // <br/>. While anything is pending, codes that ErrorCodes.isDone marks as done are
            // skipped, so only pending ones are listed. With zero pending, every code is listed.
            StringBuilder textBuilder = new StringBuilder();

            for (String currentValue : this.check.getFrontImages()) {
                if (pendingCount > 0 && ErrorCodes.isDone(currentValue)) {
                    continue;
                }

                if (textBuilder.length() > 0) {
                    textBuilder.append("<br/>");
                }

                // The boolean passed to getDescription is true for front codes here and false for
                // back codes below.
                textBuilder.append(String.format("• %s", ErrorCodes.getDescription(context, true, currentValue)));
            }
            for (String currentValue : this.check.getBackImages()) {
                if (pendingCount > 0 && ErrorCodes.isDone(currentValue)) {
                    continue;
                }

                if (textBuilder.length() > 0) {
                    textBuilder.append("<br/>");
                }

                textBuilder.append(String.format("• %s", ErrorCodes.getDescription(context, false, currentValue)));
            }

            detailsText.setText(Html.fromHtml(textBuilder.toString()));
            // Posted so it runs after layout, when detailsText has a real width to lay the text
            // out against.
            detailsText.post(new Runnable() {
                @Override public void run() {
                    // Re-measures the text with the view's own paint, width and line spacing; only
                    // the measured height is used.
                    StaticLayout staticLayout = new StaticLayout(detailsText.getText(), detailsText.getPaint(), detailsText.getWidth(),
                        Layout.Alignment.ALIGN_NORMAL, detailsText.getLineSpacingMultiplier(), detailsText.getLineSpacingExtra(), true);
                    int textHeight = staticLayout.getHeight();
                    // Details area is 48dp high; show "more" when the text overflows it
                    int containerHeight = (int)(48 * density);

                    // Example: at density 2.0 the limit is 96 px, so text measuring 120 px shows
                    // "more" and text measuring 90 px hides it.
                    if (textHeight > containerHeight) {
                        moreText.setVisibility(View.VISIBLE);
                    } else {
                        moreText.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
