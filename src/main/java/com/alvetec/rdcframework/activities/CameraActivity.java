/*
 * Drives the capture of one side of a deposit item. onCreate builds and themes the screen and
 * waits for the first Deposit from CameraViewModel; onCameraReady then adds a DocumentGuideView
 * overlay and shows either the instruction screen or an animated check guide. decodePreviewBitmap
 * fills photoBitmap, and onCaptureRequested passes it to analyzeCapturedImages, which runs
 * VIPLibrary.analyze on the disk executor and hops back to the main thread to show a review panel
 * or an error dialog. Accepting calls finishWithImages, which saves the images through
 * DepositModel, queues the item update on the disk executor, and then either finishes or, in auto
 * mode after the front, restarts for the back. The bitmap and byte-array fields are written on the
 * disk thread and read on the main thread.
 */
package com.alvetec.rdcframework.activities;

import analytics.Analytics;
import app.attrs.AppExecutors;
import deposit.ui.CameraListener;
import app.camera.CameraViewModel;
import app.deposit.DepositItemUpdateOperation;
import app.deposit.NetworkManager;
import rdc.ui.LabeledProgressDialog;
import rdc.ui.TooltipPopup;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ErrorCodes;
import app.scan.ScanPage;
import app.ui.DocumentGuideView;
import app.ui.ProgressRingView;
import app.ui.ThemeColors;
import app.ui.UiUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.transition.Fade;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydalor.cydalor_core.R;
import com.google.android.material.slider.Slider;
import com.alvetec.rdcframework.views.CameraPreview;
import com.alvetec.rdcframework.views.FrontCheckView;
import com.alvetec.rdcframework.views.RearCheckView;
import com.alvetec.viplibrary.RearEndorsementTest;
import com.alvetec.viplibrary.VIPLibrary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capture screen for one side of a deposit item. It analyses each photo with VIPLibrary and shows
 * a review or error dialog. It saves the images into the model and queues the item update; in
 * auto mode the back capture follows the front.
 */
public class CameraActivity extends AppCompatActivity implements CameraListener {

    /**
     * Used only for debug logs, which are written only while model.debugLogging is set.
     */
    private static final String TAG = "RDCFramework";

    /**
     * Keys in the "RDCSettings" preferences file. The camera mode is stored as 0 when the
     * automatic toggle is checked and 1 when it is unchecked, and the same values are passed to
     * the guide view.
     */
    private static final String KEY_CAMERA_MODE = "settings.deposit.cameraMode";
    /**
     * Both instruction flags default to true. When a flag is false, onCameraReady goes straight to
     * the check guide, and the tooltip for that side becomes eligible.
     */
    private static final String KEY_FRONT_INSTRUCT = "settings.deposit.showFrontInstruction";
    private static final String KEY_BACK_INSTRUCT = "settings.deposit.showBackInstruction";
    /**
     * The tooltip keys are passed to TooltipPopup, and to suppressPrompt when help is tapped.
     * showCheckGuide offers the tooltip only while the side's instruction flag is false and its
     * tooltip flag is still true.
     */
    private static final String KEY_FRONT_TOOLTIP = "settings.deposit.showFrontTooltip";
    private static final String KEY_BACK_TOOLTIP = "settings.deposit.showBackTooltip";

    /**
     * cycleFlashMode changes flashMode only after the camera accepts a mode. Any value outside
     * these three makes it return without changing anything.
     */
    private static final int FLASH_MODE_OFF = 0;
    private static final int FLASH_MODE_AUTO = 1;
    private static final int FLASH_MODE_ON = 2;

    /**
     * Both request codes make onActivityResult replay the check guide. The preview screen is
     * started without a request code, so returning from it replays nothing.
     */
    private static final int REQUEST_FRONT_INSTRUCTIONS = 1202;
    private static final int REQUEST_BACK_INSTRUCTIONS = 1203;

    /**
     * Supplies the deposit LiveData. finishWithImages reads its current value again when it sends
     * the item update.
     */
    private CameraViewModel viewModel;
    /**
     * Shared singleton that holds the debug flag, the endorsement settings and the saved item
     * images.
     */
    private DepositModel model;
    private ThemeColors theme;
    /**
     * Created in onCreate and set to null in onDestroy. Its analyze call always runs on a
     * disk-executor thread.
     */
    private VIPLibrary vipLibrary;
    private SharedPreferences preferences;

    /**
     * Created lazily by onCameraReady once the deposit arrives, so it is null before then. The
     * lifecycle methods and the toggle listener check for null.
     */
    public DocumentGuideView cameraView;

    private RelativeLayout cameraRoot;
    private RelativeLayout cameraPanel;
    private RelativeLayout controlPanel;
    private RelativeLayout reviewPanel;
    private TextView titleText;
    private ImageButton flashButton;
    private ToggleButton autoModeToggle;
    private ImageButton helpButton;

    private CameraPreview cameraPreview;
    private ImageView resultImage;
    private Slider zoomSlider;
    private Button acceptButton;
    private ImageButton deleteButton;
    private ImageButton previewButton;
    /**
     * A 72x72 ring added in code rather than from the layout. animateFocusAt moves it by changing
     * its left and top margins.
     */
    private ProgressRingView focusIndicator;

    /**
     * Read from the intent. In auto mode finishWithImages switches it from FRONT to BACK and stays
     * in this activity.
     */
    private DepositModel.DepositSide cameraSide;
    /**
     * Chosen from the deposit by the selectedItemIndex extra. Its bounds are passed to the
     * back-side analysis, and its images are replaced on save.
     */
    private ScanPage depositItem;
    /**
     * Set by showTooltip and cleared by dismissTooltip, so a non-null value means a popup may
     * still be on screen.
     */
    private TooltipPopup tooltipPopup;
    /**
     * Only stored and returned, through setCropRect and getCropRect.
     */
    private Rect cropRect;

    /**
     * Taken from the autoMode extra. It is cleared as soon as the front hands over to the back, so
     * the back's finishWithImages closes the activity.
     */
    private boolean autoMode = false;
    /**
     * Starts as OFF to match the flash_off_icon that onCreate puts on the flash button.
     */
    private int flashMode = FLASH_MODE_OFF;

    /**
     * None of these three is assigned in this class. showCheckGuide dereferences frameRect and
     * marginRect, and frameBounds is passed to every analyze call, so they have to be set before
     * those run.
     */
    public RectF marginRect;
    public Rect frameRect;
    public RectF frameBounds;

    /**
     * The full captured photo. Both analyses read it, and finishWithImages recycles it once the
     * images are saved.
     */
    private Bitmap photoBitmap;

    /**
     * Analysis outputs filled by storeResultImages. The bitmaps are for display and the
     * endorsement test, and the byte arrays are what saveDepositImages hands to the model;
     * clearBitmaps drops all four after a save.
     */
    private Bitmap colorBitmap;
    private Bitmap bwBitmap;
    private byte[] colorImageData;
    private byte[] bwImageData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup shows a toast and leaves the activity open with whatever
        // views were already wired.
        try {
            // Window features have to be requested before any content is set, which is why these
            // calls come ahead of super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Fade());
            getWindow().setAllowEnterTransitionOverlap(true);
            super.onCreate(savedInstanceState);
            model = DepositModel.getInstance();
            theme = ThemeColors.getInstance();
            // A theme is applied only when themeResId is a positive resource id, and before
            // setContentView so the layout inflates with it.
            if (theme.themeResId > 0) {
                setTheme(theme.themeResId);
            }
            setContentView(R.layout.activity_camera);

            viewModel = new ViewModelProvider(this).get(CameraViewModel.class);
            // The item is chosen by the index extra, and onCameraReady(false) then lets the
            // instruction preference decide whether the instructions open first.
            viewModel.getDepositLiveData().observe(this, new Observer<Deposit>() {
                @Override
                public void onChanged(Deposit depositInfo) {
                    // A null value is skipped without removing the observer, so a later real
                    // deposit still triggers setup.
                    if (depositInfo == null) {
                        return;
                    }
                    // Only the first deposit value is needed
                    viewModel.getDepositLiveData().removeObserver(this);
                    depositItem = depositInfo.items.get(getIntent().getExtras().getInt("com.alvetec.deposit.selectedItemIndex"));
                    if (model.debugLogging) {
                        Log.d(TAG, String.format("CameraActivity: selected=%d depositItem=%d hasFront=%s",
                                getIntent().getExtras().getInt("com.alvetec.deposit.selectedItemIndex"),
                                depositItem.getTimestamp(),
                                depositItem.hasSize() ? "YES" : "NO"));
                    }
                    onCameraReady(false);
                }
            });

            autoMode = getIntent().getBooleanExtra("com.alvetec.deposit.autoMode", false);

            // Full-screen with the screen kept on for as long as this window is showing.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // A missing isFront flag counts as true, so the front is captured by default.
            cameraSide = getIntent().getExtras().getBoolean("com.alvetec.deposit.isFront", true) ? DepositModel.DepositSide.FRONT : DepositModel.DepositSide.BACK;
            vipLibrary = new VIPLibrary();
            preferences = getSharedPreferences("RDCSettings", MODE_PRIVATE);

            cameraRoot = findViewById(R.id.cameraRoot);
            cameraPanel = findViewById(R.id.cameraPanel);
            controlPanel = findViewById(R.id.controlPanel);
            reviewPanel = findViewById(R.id.reviewPanel);

            titleText = findViewById(R.id.titleText);
            flashButton = findViewById(R.id.flashButton);
            autoModeToggle = findViewById(R.id.autoModeToggle);
            helpButton = findViewById(R.id.helpButton);

            cameraPreview = findViewById(R.id.cameraPreview);
            resultImage = findViewById(R.id.resultImage);

            acceptButton = findViewById(R.id.acceptButton);
            deleteButton = findViewById(R.id.deleteButton);
            previewButton = findViewById(R.id.previewButton);
            zoomSlider = findViewById(R.id.zoomSlider);

            ImageView leftIcon = findViewById(R.id.leftIconView);
            ImageView rightIcon = findViewById(R.id.rightIconView);

            cameraPanel.setBackgroundColor(theme.getToolbarColor(this));
            controlPanel.setBackgroundColor(theme.getToolbarColor(this));
            reviewPanel.setBackgroundColor(theme.getToolbarColor(this));
            autoModeToggle.setTextColor(theme.getSecondaryTintColor(this));
            titleText.setTextColor(theme.getSurfaceColor(this));
            ((TextView) findViewById(R.id.helpLabel)).setTextColor(theme.getSurfaceColor(this));

            flashButton.setImageDrawable(UiUtils.tintDrawable(this, R.drawable.flash_off_icon, theme.getSecondaryTintColor(this)));
            helpButton.setImageDrawable(UiUtils.tintDrawable(this, R.drawable.action_icon, theme.getSecondaryTintColor(this)));
            previewButton.setImageDrawable(UiUtils.tintDrawable(this, R.drawable.action_icon, theme.getSecondaryTintColor(this)));
            deleteButton.setImageDrawable(UiUtils.tintDrawable(this, R.drawable.delete_icon, theme.getSecondaryTintColor(this)));
            acceptButton.setTextColor(theme.getSecondaryTintColor(this));
            leftIcon.setImageDrawable(UiUtils.tintDrawable(this, R.drawable.left_icon, theme.getSurfaceColor(this)));
            rightIcon.setImageDrawable(UiUtils.tintDrawable(this, R.drawable.right_icon, theme.getSurfaceColor(this)));

            // Each list has a single empty state set, which matches every view state, so the one
            // colour applies in every state.
            int[][] thumbStates = {new int[0]};
            int[] thumbColors = {theme.getSecondaryTintColor(this)};
            ColorStateList thumbColorList = new ColorStateList(thumbStates, thumbColors);

            int[][] trackActiveStates = {new int[0]};
            int[] trackActiveColors = {theme.getMutedColor(this)};
            ColorStateList trackActiveColorList = new ColorStateList(trackActiveStates, trackActiveColors);

            int[][] trackInactiveStates = {new int[0]};
            int[] trackInactiveColors = {ContextCompat.getColor(this, R.color.trackInactive)};
            ColorStateList trackInactiveColorList = new ColorStateList(trackInactiveStates, trackInactiveColors);

            zoomSlider.setThumbTintList(thumbColorList);
            zoomSlider.setTrackActiveTintList(trackActiveColorList);
            zoomSlider.setTrackInactiveTintList(trackInactiveColorList);
            // Only drags by the user re-run the analysis, with the slider value as the scale.
            // showCapturedPreview sets 0.5 in code with fromUser false, so that reset starts no
            // analysis; 0.5 is also the scale of the first analysis.
            zoomSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    handleValueChange((Slider) slider, value, fromUser);
                }

                public void handleValueChange(Slider slider, float value, boolean fromUser) {
                    if (fromUser) {
                        validateImages(value);
                    }
                }
            });

            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cycleFlashMode();
                }
            });

            // The stored value 0 checks the toggle, and the default of 1 leaves it unchecked.
            // Because the state is set before the listener is attached, this initial setting logs
            // nothing and writes nothing.
            int cameraMode = preferences.getInt(KEY_CAMERA_MODE, 1);
            autoModeToggle.setChecked(cameraMode == 0);
            autoModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences.Editor edit = preferences.edit();
                    // The choice is saved and pushed to the guide view if it exists. Without a
                    // guide view it still takes effect, because showCheckGuide reapplies the mode
                    // from the toggle when its animation ends.
                    if (b) {
                        Analytics.log(Analytics.AnalyticsEvent.setCameraModeAutomatic);
                        edit.putInt(KEY_CAMERA_MODE, 0);
                        if (cameraView != null) {
                            cameraView.setCameraMode(0);
                        }
                    } else {
                        Analytics.log(Analytics.AnalyticsEvent.setCameraModeManual);
                        edit.putInt(KEY_CAMERA_MODE, 1);
                        if (cameraView != null) {
                            cameraView.setCameraMode(1);
                        }
                    }
                    edit.apply();
                }
            });

            cameraMode = preferences.getInt(KEY_CAMERA_MODE, 1);
            // Starts invisible at the top-left corner, and each focus animation moves it.
            focusIndicator = new ProgressRingView(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(72, 72);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            focusIndicator.setLayoutParams(lp);
            focusIndicator.setVisibility(View.INVISIBLE);
            cameraRoot.addView(focusIndicator);

            // Tapping help suppresses this side's tooltip prompt before opening the instructions,
            // and returning from them replays the check guide through onActivityResult.
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TooltipPopup.suppressPrompt(CameraActivity.this, cameraSide == DepositModel.DepositSide.FRONT ? KEY_FRONT_TOOLTIP : KEY_BACK_TOOLTIP);
                    openInstructions(cameraSide == DepositModel.DepositSide.FRONT ? InstructionKind.FRONT : InstructionKind.BACK);
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "Error Loading Camera Window: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The check guide replays for any result code from either instruction screen; other
        // request codes are ignored.
        switch (requestCode) {
            case REQUEST_FRONT_INSTRUCTIONS:
            case REQUEST_BACK_INSTRUCTIONS:
                showCheckGuide();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Analytics.log(Analytics.AnalyticsEvent.takePhotosCancel);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Pausing stops the preview and releases the guide view, and onResume undoes both.
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
        if (cameraView != null) {
            cameraView.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null) {
            cameraView.resume();
        }
        if (cameraPreview != null) {
            // onPause stopped the live picture
            cameraPreview.setPreviewFrozen(false);
        }
    }

    @Override
    protected void onDestroy() {
        // A popup that is still showing is dismissed before the activity goes away.
        if (tooltipPopup != null) {
            tooltipPopup.dismiss();
        }
        vipLibrary = null;
        super.onDestroy();
    }

    /**
     * The decoded photo replaces photoBitmap for the next analysis. If decoding fails,
     * BitmapFactory returns null, and analyzeCapturedImages then takes its error path and restarts
     * the camera.
     */
    public void decodePreviewBitmap(byte[] imageData) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        photoBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }

    /**
     * With no touch event, focus goes to 80% of the width at half the height, which is (800, 400)
     * for a 1000x800 preview. Any tooltip is dismissed first so it does not cover the focus ring.
     */
    public void focusAt(MotionEvent event, int tooltipDelay) {
        Point pointerPosition;
        if (event != null) {
            pointerPosition = new Point((int) event.getX(), (int) event.getY());
        } else {
            pointerPosition = new Point((int) (cameraPreview.getWidth() * 0.8), cameraPreview.getHeight() / 2);
        }
        dismissTooltip();
        Rect focusRect = computeFocusRect(pointerPosition.x, pointerPosition.y);
        animateFocusAt(pointerPosition, true);
        cameraPreview.focus(focusRect, tooltipDelay);
    }

    // Maps a view position to the camera's -1000..1000 focus area coordinates
    private Rect computeFocusRect(int x, int y) {
        final int FOCUS_AREA_SIZE = 200;

        // Worked example for a 1000-wide preview: x=800 gives 0.8*2000-1000=600, so the area spans
        // 600..800. x=1000 gives 1000, which clamps to 800 (1000-200), so the 200-wide square
        // still ends at 1000.
        int left = Float.valueOf(((float) x / cameraPreview.getWidth()) * 2000 - 1000).intValue();
        int top = Float.valueOf(((float) y / cameraPreview.getHeight()) * 2000 - 1000).intValue();
        left = Math.min(Math.max(left, -1000), 1000 - FOCUS_AREA_SIZE);
        top = Math.min(Math.max(top, -1000), 1000 - FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    @Override
    public void onCaptureRequested() {
        try {
            cameraView.setCameraMode(2);
            cameraPreview.stop();
            analyzeCapturedImages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCaptureFailed() {
        Toast.makeText(this, getResources().getString(R.string.captureFailed), Toast.LENGTH_SHORT).show();
        Handler h = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                cameraView.enableTouch();
                cameraView.setCameraMode(!autoModeToggle.isChecked() ? 1 : 0);
            }
        };
        h.postDelayed(r, 2000);
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public void setCropRect(Rect rect) {
        cropRect = rect;
    }

    /**
     * Forwards the four detected corners and their offsets to the guide view and redraws it.
     * Exceptions, such as one thrown before the guide view exists, are printed and ignored.
     */
    public void updateDetectedBounds(Point bottom, Point right, Point top, Point left, float offsetX, float offsetY) {
        try {
            cameraView.updateCorners(bottom, right, top, left, offsetX, offsetY);
            cameraView.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only drops the references; the bitmaps are not recycled here.
     */
    private void clearBitmaps() {
        colorBitmap = null;
        bwBitmap = null;
        colorImageData = null;
        bwImageData = null;
    }

    private void dismissTooltip() {
        if (tooltipPopup != null) {
            if (tooltipPopup.isShowing()) {
                tooltipPopup.dismiss();
            }
            tooltipPopup = null;
        }
    }

    /**
     * Shows a progress dialog and analyses photoBitmap at scale 0.5 on the disk executor. The
     * front is analysed without item bounds and the back with depositItem's bounds. Result images
     * are stored only when the "errors" array is missing or empty.
     */
    private void analyzeCapturedImages() {
        String msg = getResources().getString(R.string.analyzingMessage);
        final LabeledProgressDialog pd = new LabeledProgressDialog(this, null, msg, 0);
        pd.show();
        // Created on the main thread, filled on the disk thread, and read on the main thread only
        // after the result is posted back.
        final ArrayList<String> errors = new ArrayList<>();
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (photoBitmap != null) {
                        JSONArray status;
                        errors.clear();
                        JSONObject result = vipLibrary.analyze(photoBitmap, cameraSide == DepositModel.DepositSide.FRONT ? null : depositItem.getBounds(), frameBounds, 0.5f);
                        status = result.has("errors") ? result.getJSONArray("errors") : null;
                        if (status != null) {
                            for (int i = 0; i < status.length(); i++) {
                                errors.add(status.getString(i));
                            }
                        }
                        if (errors.size() == 0) {
                            storeResultImages(result);
                        }

                        // Falls back to the raw photo for the thumbnail when no colour image is
                        // available.
                        final Bitmap finalImage = colorBitmap != null ? colorBitmap : photoBitmap;
                        AppExecutors.getInstance().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                // The review panel opens for every front capture, but for the back
                                // only when there are errors. An error-free back capture skips
                                // review and finishes directly in the else branch below.
                                if (cameraSide == DepositModel.DepositSide.FRONT || errors.size() > 0) {
                                    try {
                                        // The black-and-white image is preferred. Otherwise a copy
                                        // is scaled by getScreenWidth times getScreenDensity
                                        // divided by the image width, capped at 1 so it never
                                        // enlarges: 800/3200 gives 0.25, while 800/600 is capped
                                        // to 1.
                                        if (bwBitmap != null) {
                                            showCapturedPreview(bwBitmap);
                                        } else {
                                            float scale = theme.getScreenDensity(CameraActivity.this);
                                            float factor = UiUtils.getScreenWidth(CameraActivity.this) * scale / finalImage.getWidth();
                                            if (factor > 1.0f) {
                                                factor = 1.0f;
                                            }
                                            int w = (int) (finalImage.getWidth() * factor);
                                            int h = (int) (finalImage.getHeight() * factor);
                                            Bitmap thumbnail = Bitmap.createScaledBitmap(finalImage, w, h, false);
                                            showCapturedPreview(thumbnail);
                                        }
                                        // These listeners are installed each time a review is
                                        // shown, replacing the earlier ones.
                                        previewButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                openInstructions(InstructionKind.PREVIEW);
                                            }
                                        });

                                        deleteButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Analytics.log(Analytics.AnalyticsEvent.takePhotosDelete);
                                                resumeCamera(true);
                                            }
                                        });

                                        acceptButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Analytics.log(Analytics.AnalyticsEvent.takePhotosAccept);
                                                finishWithImages();
                                            }
                                        });
                                    } catch (Exception ex) {
                                    }
                                }
                                if (errors.size() > 0) {
                                    // Each error code is looked up in the front or back table,
                                    // depending on the side. An unknown code falls back to
                                    // "SystemError", and a name with no string resource gives 0
                                    // from getIdentifier and is skipped. The messages are joined
                                    // with <br />, and the footer follows a blank line.
                                    String packageName = getPackageName();
                                    StringBuilder sb = new StringBuilder();
                                    Resources res = getResources();
                                    for (String code : errors) {
                                        String resourceName = ErrorCodes.frontResources.get(code);
                                        String errRes = ErrorCodes.backResources.get(code);
                                        int stringResource;
                                        if (cameraSide == DepositModel.DepositSide.FRONT) {
                                            stringResource = res.getIdentifier(resourceName == null ? "SystemError" : resourceName, "string", packageName);
                                        } else {
                                            stringResource = res.getIdentifier(errRes == null ? "SystemError" : errRes, "string", packageName);
                                        }
                                        if (stringResource > 0) {
                                            sb.append(String.format("%s<br />", getResources().getString(stringResource)));
                                        }
                                    }
                                    sb.append("<br />");
                                    sb.append(getResources().getString(R.string.errorFooter));
                                    // The flag-taking form of fromHtml exists only from API 24
                                    // (N), so older devices use the single-argument form.
                                    Spanned value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(sb.toString());
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CameraActivity.this);
                                    // The dialog cannot be cancelled, so OK is the only way out,
                                    // and it resumes the camera without the instructions.
                                    alertDialogBuilder.setTitle(getResources().getString(R.string.errorTitle)).setMessage(value).setIcon(UiUtils.tintDrawable(CameraActivity.this, R.drawable.error_icon, theme.getWarningColor(CameraActivity.this))).setCancelable(false).setPositiveButton(getResources().getString(R.string.okButton), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int id) {
                                            dialogInterface.cancel();
                                            resumeCamera(true);

                                        }
                                    });

                                    AlertDialog dialog = alertDialogBuilder.create();
                                    dialog.show();
                                } else {
                                    if (cameraSide == DepositModel.DepositSide.BACK) {
                                        finishWithImages();
                                    }
                                }
                            }
                        });
                    } else {
                        // Throwing here reaches the catch below, which closes the dialog and
                        // resumes the camera.
                        throw new IllegalStateException("The photo could not be decoded");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // the panel comes down and the camera takes the photo again
                    AppExecutors.getInstance().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            resumeCamera(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Re-runs the analysis with the slider value as the scale and, when it succeeds, swaps in the
     * new black-and-white image. There is no progress or error dialog: when a run reports errors
     * the stored images are left unchanged, and the view shows whatever bwBitmap holds.
     */
    private void validateImages(float scale) {
        final ArrayList<String> errors = new ArrayList<>();
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (photoBitmap != null) {
                        JSONArray status;
                        errors.clear();
                        JSONObject result = vipLibrary.analyze(photoBitmap, cameraSide == DepositModel.DepositSide.FRONT ? null : depositItem.getBounds(), frameBounds, scale);
                        status = result.has("errors") ? result.getJSONArray("errors") : null;
                        if (status != null) {
                            for (int i = 0; i < status.length(); i++) {
                                errors.add(status.getString(i));
                            }
                        }
                        if (errors.size() == 0) {
                            storeResultImages(result);
                        }

                        AppExecutors.getInstance().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                 if (bwBitmap != null) {
                                    try {
                                        resultImage.setImageBitmap(bwBitmap);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The guide view is created only once, with the preview's layout params, and is reused when
     * resumeCamera calls this again. The instructions open unless hideInstructions is set or this
     * side's instruction flag is false. Otherwise the check guide plays.
     */
    private void onCameraReady(boolean hideInstructions) {
        if (cameraView == null) {
            cameraView = new DocumentGuideView(this);
            ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
            cameraView.setLayoutParams(params);
            cameraRoot.addView(cameraView);
        }

        boolean showFrontInstructions = preferences.getBoolean(cameraSide == DepositModel.DepositSide.FRONT ? KEY_FRONT_INSTRUCT : KEY_BACK_INSTRUCT, true);
        if (hideInstructions || !showFrontInstructions) {
            showCheckGuide();
        } else {
            openInstructions(cameraSide == DepositModel.DepositSide.FRONT ? InstructionKind.FRONT : InstructionKind.BACK);
        }

        titleText.setText(cameraSide == DepositModel.DepositSide.FRONT ?
                getResources().getString(R.string.titleFront) : getResources().getString(R.string.titleBack));

        // The guide view is added after these controls, so they are raised again to stay on top of
        // it.
        titleText.bringToFront();
        flashButton.bringToFront();
        autoModeToggle.bringToFront();
    }

    /**
     * Fades out the review image, if visible, and clears it when the fade ends. Then the camera
     * panels fade in. The 800 ms fade on the guide view restores panel visibility and touch at its
     * start and calls onCameraReady at its end, which replays the instructions or the check guide.
     */
    private void resumeCamera(boolean hideInstructions) {
        if (resultImage.getVisibility() != View.INVISIBLE) {
            AlphaAnimation faDisable = new AlphaAnimation(1, 0);
            faDisable.setDuration(400);
            faDisable.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    resultImage.setImageBitmap(null);
                    resultImage.setVisibility(View.INVISIBLE);
                }
            });
            resultImage.startAnimation(faDisable);
        }
        cameraPreview.setPreviewFrozen(true);

        // The same 600 ms fade-in object drives both the panel and the preview.
        AlphaAnimation faEnable = new AlphaAnimation(0, 1);
        faEnable.setDuration(600);
        cameraPanel.startAnimation(faEnable);
        cameraPreview.startAnimation(faEnable);

        faEnable = new AlphaAnimation(0, 1);
        faEnable.setDuration(800);
        faEnable.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                cameraView.setVisibility(View.VISIBLE);
                cameraPanel.setVisibility(View.VISIBLE);
                cameraView.enableTouch();
                controlPanel.setVisibility(View.VISIBLE);
                reviewPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onCameraReady(hideInstructions);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        cameraView.startAnimation(faEnable);
    }

    /**
     * The order matters: saveDepositImages ends with clearBitmaps, so the back colour bitmap is
     * copied into backImage first for the endorsement test. The update tasks are queued after the
     * save, so they run once the images are in the model.
     */
    private void finishWithImages() {
        try {
            resultImage.setImageBitmap(null);
            // The raw photo is recycled once the save no longer needs it; the next capture decodes
            // a new one.
            if (photoBitmap != null) {
                photoBitmap.recycle();
                photoBitmap = null;
                System.gc();
            }

            final Bitmap backImage = cameraSide == DepositModel.DepositSide.BACK ? colorBitmap : null;

            saveDepositImages();

            if (cameraSide == DepositModel.DepositSide.FRONT) {
                // Queued on the disk executor behind the save, so the update reads the saved images.
                AppExecutors.getInstance().diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The front update can still be running after the activity finishes.
                        NetworkManager.getInstance().sendDepositItemUpdate(viewModel.getDepositLiveData().getValue(), depositItem, DepositItemUpdateOperation.ImageMode.FRONTIMAGEONLY, null);
                    }
                });
                // Auto mode switches to the back and clears the flag, so the back capture finishes
                // normally. resumeCamera(false) lets the back instructions show, and the return
                // skips setResult and finish.
                if (autoMode) {
                    cameraSide = DepositModel.DepositSide.BACK;
                    autoMode = false;
                    resumeCamera(false);
                    return;
                }
            } else {
                // Behind the save as well, so the back update reads the saved images.
                AppExecutors.getInstance().diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The endorsement test runs only when a back colour image exists and
                        // visionApiKey is non-empty; otherwise the result is recorded as passed.
                        // Either way the result is stored before the back update is sent.
                        if (backImage != null && model.visionApiKey != null && model.visionApiKey.length() > 0) {
                            model.endorsementTestResult = testRearEndorsement(backImage);
                        } else {
                            model.endorsementTestResult = RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_PASSED;
                        }
                        NetworkManager.getInstance().sendDepositItemUpdate(viewModel.getDepositLiveData().getValue(), depositItem, DepositItemUpdateOperation.ImageMode.BACKIMAGEONLY, null);
                    }
                });
            }
            Intent data = new Intent("com.alvetec.deposit.image");
            // The caller gets RESULT_FIRST_USER with this action string; the images themselves
            // were saved through the model.
            setResult(RESULT_FIRST_USER, data);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the disk executor with the model's endorsement list, threshold, URL and key. Any
     * exception is reported as NOT_TESTED, so the back update is still sent.
     */
    private RearEndorsementTest.EndorsementResult testRearEndorsement(Bitmap bitmap) {
        try {
            RearEndorsementTest.EndorsementResult result = VIPLibrary.testEndorsement(bitmap, model.endorsements, model.endorsementThreshold, model.visionUrl, model.visionApiKey);
            if (model.debugLogging) {
                Log.d(TAG, String.format("CameraActivity: testRearEndorsement %s", result));
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_NOT_TESTED;
        }
    }

    /**
     * All four fields are reset first, so a key missing from the result leaves null rather than a
     * previous capture's image. Values are cast to Bitmap and byte[]; a value of another type
     * throws, which is caught, and the remaining fields stay null.
     */
    private void storeResultImages(JSONObject result) {
        try {
            colorBitmap = bwBitmap = null;
            colorImageData = bwImageData = null;
            if (result.has("imageColor")) {
                colorBitmap = (Bitmap) result.get("imageColor");
            }
            if (result.has("imageBW")) {
                bwBitmap = (Bitmap) result.get("imageBW");
            }
            if (result.has("imageColorData")) {
                colorImageData = (byte[]) result.get("imageColorData");
            }
            if (result.has("imageBWData")) {
                bwImageData = (byte[]) result.get("imageBWData");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the images already stored for the side before saving the new byte arrays; the front
     * uses saveItemImagesChecked and the back saveItemImages. clearBitmaps runs only if the save
     * does not throw.
     */
    private void saveDepositImages() {
        try {
            if (cameraSide == DepositModel.DepositSide.FRONT) {
                depositItem.clearFrontImages();
                model.saveItemImagesChecked(depositItem, bwImageData, colorImageData);
            } else {
                depositItem.clearBackImages();
                model.saveItemImages(depositItem, bwImageData, colorImageData);
            }
            clearBitmaps();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each current mode, the arrays list the next modes in the cycle off, auto, on, with the
     * current mode last. The first mode the camera accepts wins. From OFF, if "auto" is rejected
     * but "on" is accepted, the flash becomes ON and setCameraFlashOn is logged. If none is
     * accepted, nothing changes.
     */
    private void cycleFlashMode() {
        Analytics.AnalyticsEvent[] events;
        String[] modes;
        int[] drawables;
        String[] labels;

        switch (flashMode) {
            case FLASH_MODE_OFF:
                events = new Analytics.AnalyticsEvent[]{Analytics.AnalyticsEvent.setCameraFlashAuto,
                        Analytics.AnalyticsEvent.setCameraFlashOn,
                        Analytics.AnalyticsEvent.setCameraFlashOff};
                modes = new String[]{"auto",
                        "on",
                        "off"};
                drawables = new int[]{R.drawable.flash_auto_icon, R.drawable.flash_on_icon, R.drawable.flash_off_icon};
                labels = new String[]{
                        getResources().getString(R.string.flashAuto),
                        getResources().getString(R.string.flashOn),
                        getResources().getString(R.string.flashOff)};
                break;
            case FLASH_MODE_ON:
                events = new Analytics.AnalyticsEvent[]{Analytics.AnalyticsEvent.setCameraFlashOff,
                        Analytics.AnalyticsEvent.setCameraFlashAuto,
                        Analytics.AnalyticsEvent.setCameraFlashOn};
                modes = new String[]{"off",
                        "auto",
                        "on"};
                drawables = new int[]{R.drawable.flash_off_icon, R.drawable.flash_auto_icon, R.drawable.flash_on_icon};
                labels = new String[]{
                        getResources().getString(R.string.flashOff),
                        getResources().getString(R.string.flashAuto),
                        getResources().getString(R.string.flashOn)};
                break;
            case FLASH_MODE_AUTO:
                events = new Analytics.AnalyticsEvent[]{Analytics.AnalyticsEvent.setCameraFlashOn,
                        Analytics.AnalyticsEvent.setCameraFlashOff,
                        Analytics.AnalyticsEvent.setCameraFlashAuto};
                modes = new String[]{"on",
                        "off",
                        "auto"};
                drawables = new int[]{R.drawable.flash_on_icon, R.drawable.flash_off_icon, R.drawable.flash_auto_icon};
                labels = new String[]{
                        getResources().getString(R.string.flashOn),
                        getResources().getString(R.string.flashOff),
                        getResources().getString(R.string.flashAuto)};
                break;
            default:
                return;
        }

        // Use the first mode in order that the camera accepts
        for (int i = 0; i < modes.length; i++) {
            if (cameraPreview.trySetFlashMode(modes[i])) {
                Analytics.log(events[i]);
                flashButton.setImageDrawable(UiUtils.tintDrawable(this, drawables[i], theme.getTintColor(this)));
                flashButton.setContentDescription(labels[i]);
                // Maps the accepted string back to the int state that the next cycle starts from.
                switch (modes[i]) {
                    case "off":
                        flashMode = FLASH_MODE_OFF;
                        break;
                    case "auto":
                        flashMode = FLASH_MODE_AUTO;
                        break;
                    default:
                        flashMode = FLASH_MODE_ON;
                }
                return;
            }
        }
    }

    /**
     * Does nothing until the guide view exists. Mode 2 holds while the guide animates, and touch
     * is enabled only in manual mode.
     */
    private void showCheckGuide() {
        if (cameraView == null) {
            return;
        }
        cameraView.setCameraMode(2);
        if (!autoModeToggle.isChecked()) {
            cameraView.enableTouch();
        }

        // These are used only as the pivot of the scale animation. Example: frameRect width 1000
        // with margins 0.1 and 0.9 gives 100 and 900, a width of 800, and a pivot x of 400.
        int left = (int) (frameRect.width() * marginRect.left);
        int right = (int) (frameRect.width() * marginRect.right);
        int top = (int) (frameRect.height() * marginRect.top);
        int bottom = (int) (frameRect.height() * marginRect.bottom);
        int width = right - left;
        int height = bottom - top;

        final ConstraintLayout checkGuideLayout = cameraRoot.findViewById(R.id.checkGuide);

        TextView hintText = cameraRoot.findViewById(R.id.hintText);
        if (cameraSide == DepositModel.DepositSide.FRONT) {
            hintText.setText(R.string.frontCheckHint);

            // A sample check drawing for the side, at half opacity, replaces whatever the
            // container held before.
            FrameLayout targetLayout = cameraRoot.findViewById(R.id.checkContainer);
            View checkView = new FrontCheckView(this, false);
            checkView.setAlpha(0.5f);
            targetLayout.removeAllViews();
            targetLayout.addView(checkView);
        } else {
            hintText.setText(R.string.rearCheckHint);

            final FrameLayout targetLayout = cameraRoot.findViewById(R.id.checkContainer);
            View checkView = new RearCheckView(this);
            checkView.setAlpha(0.5f);
            targetLayout.removeAllViews();
            targetLayout.addView(checkView);
        }

        // Sequence: a 400 ms scale from 60% with a fade-in, then a 1200 ms hold and a 1400 ms
        // fade-out. At the end the guide is hidden, the mode is restored from the toggle, and in
        // manual mode the tooltip may show.
        AnimationSet scaleAnim = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f, (float) width / 2.0f, (float) height / 2.0f);
        final AlphaAnimation faAlpha = new AlphaAnimation(0.0f, 1.f);
        scaleAnim.addAnimation(sa);
        scaleAnim.addAnimation(faAlpha);
        scaleAnim.setDuration(400);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                checkGuideLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final AlphaAnimation faFadeout = new AlphaAnimation(1.0f, 0.0f);
                faFadeout.setDuration(1400);
                faFadeout.setStartOffset(1200);
                faFadeout.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // In manual mode, a centred focus ring is shown 1600 ms after the fade-out
                        // starts. Because that call passes force=false, it also re-enables touch.
                        Handler h = new Handler(Looper.getMainLooper());
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                if (!autoModeToggle.isChecked()) {
                                    Point focusPoint = new Point(cameraPreview.getWidth() / 2, cameraPreview.getHeight() / 2);
                                    animateFocusAt(focusPoint, false);
                                }
                            }
                        };
                        h.postDelayed(r, 1600);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        checkGuideLayout.setVisibility(View.INVISIBLE);
                        cameraView.setCameraMode(!autoModeToggle.isChecked() ? 1 : 0);
                        if (!autoModeToggle.isChecked()) {
                            // The tooltip shows only when this side's instructions are turned off
                            // and its tooltip has not been suppressed.
                            if ((cameraSide == DepositModel.DepositSide.FRONT && (preferences.getBoolean(KEY_FRONT_INSTRUCT, true) == false) && preferences.getBoolean(KEY_FRONT_TOOLTIP, true) == true) ||
                                    (cameraSide == DepositModel.DepositSide.BACK && (preferences.getBoolean(KEY_BACK_INSTRUCT, true) == false) && preferences.getBoolean(KEY_BACK_TOOLTIP, true) == true)) {
                                showTooltip();
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                checkGuideLayout.startAnimation(faFadeout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        checkGuideLayout.startAnimation(scaleAnim);
    }

    /**
     * Anchored to the help button with its arrow at 90% for the front and 92% for the back. The
     * side's preference key goes to the builder so the popup is tied to that side's setting.
     */
    public void showTooltip() {
        try {
            TooltipPopup.TooltipBuilder tooltipBuilder = new TooltipPopup.TooltipBuilder(this);
            tooltipPopup = tooltipBuilder.setPreferenceKey(cameraSide == DepositModel.DepositSide.FRONT ? KEY_FRONT_TOOLTIP : KEY_BACK_TOOLTIP)
                    .setIconResource(R.drawable.action_icon)
                    .setText(getString(cameraSide == DepositModel.DepositSide.FRONT ? R.string.frontTooltip : R.string.backTooltip))
                    .setArrowPercent(cameraSide == DepositModel.DepositSide.FRONT ? 0.90f : 0.92f)
                    .setAnchorView(helpButton)
                    .build();
        } catch (Exception ex) {
        }
    }

    /**
     * FRONT deliberately falls through into BACK so both share the launch code; the check on kind
     * keeps the BACK event from being logged for FRONT. Both open with a scene transition, and
     * only they expect a result.
     */
    private void openInstructions(InstructionKind kind) {
        Intent intent = new Intent(this, CameraInstructionActivity.class);
        intent.putExtra("com.alvetec.deposit.instructionKind", kind.toString());
        ActivityOptions options;
        switch (kind) {
            case FRONT:
                Analytics.log(Analytics.AnalyticsEvent.viewCameraInstructionFront);
            case BACK:
                if (kind == InstructionKind.BACK) {
                    Analytics.log(Analytics.AnalyticsEvent.viewCameraInstructionBack);
                }
                options = ActivityOptions.makeSceneTransitionAnimation(this);
                startActivityForResult(intent, kind == InstructionKind.FRONT ? REQUEST_FRONT_INSTRUCTIONS : REQUEST_BACK_INSTRUCTIONS, options.toBundle());
                break;
            case PREVIEW:
                options = ActivityOptions.makeSceneTransitionAnimation(this);
                startActivity(intent, options.toBundle());
                break;
        }
    }

    /**
     * The ring is centred on the point, offset by the preview's position inside cameraRoot.
     * Example: preview at (0,100), point (400,300) and a 72-pixel ring give margins (364,364). The
     * ring fades in over 1 s and out over 0.4 s. Touch is re-enabled only when force is false and
     * the toggle is unchecked.
     */
    private void animateFocusAt(Point position, final boolean force) {
        try {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) focusIndicator.getLayoutParams();
            lp.leftMargin = cameraPreview.getLeft() + position.x - (focusIndicator.getWidth() / 2);
            lp.topMargin = cameraPreview.getTop() + position.y - (focusIndicator.getHeight() / 2);
            focusIndicator.setLayoutParams(lp);
            focusIndicator.bringToFront();
            AlphaAnimation faEnable = new AlphaAnimation(0, 1);
            faEnable.setDuration(1000);
            faEnable.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                    if (!force && !autoModeToggle.isChecked()) {
                        cameraView.enableTouch();
                    }
                    focusIndicator.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    AlphaAnimation faDisable = new AlphaAnimation(1, 0);
                    faDisable.setDuration(400);
                    faDisable.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation arg0) {
                        }

                        public void onAnimationRepeat(Animation arg0) {
                        }

                        public void onAnimationEnd(Animation arg0) {
                            focusIndicator.setVisibility(View.INVISIBLE);
                        }
                    });
                    focusIndicator.startAnimation(faDisable);
                }
            });
            focusIndicator.startAnimation(faEnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The slider returns to 0.5, the scale of the first analysis, without starting a re-analysis.
     * The camera panels and the guide view fade out and are hidden when the fade ends, while the
     * review image fades in above them.
     */
    public void showCapturedPreview(Bitmap image) {
        Analytics.log(Analytics.AnalyticsEvent.viewCameraPreview);
        try {
            zoomSlider.setValue(0.5f);
            AlphaAnimation faEnable = new AlphaAnimation(0, 1);
            faEnable.setDuration(400);
            AlphaAnimation faFadeout = new AlphaAnimation(1, 0);
            faFadeout.setDuration(400);
            cameraPanel.startAnimation(faFadeout);
            controlPanel.startAnimation(faFadeout);
            faFadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cameraView.setVisibility(View.INVISIBLE);
                    cameraPanel.setVisibility(View.INVISIBLE);
                    controlPanel.setVisibility(View.INVISIBLE);
                    reviewPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            resultImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            resultImage.setImageBitmap(image);
            resultImage.startAnimation(faEnable);
            resultImage.setVisibility(View.VISIBLE);
            resultImage.bringToFront();
            cameraView.startAnimation(faFadeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
