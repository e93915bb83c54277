/*
 * Runs the device's first back camera into a SurfaceView and links it to the capture screen that
 * hosts it. On creation and on every size change it works out a centred guide rectangle with a
 * check's proportions and writes it into the host activity's frameRect, marginRect and frameBounds
 * fields. Each preview frame goes as NV21 data to the registered FrameListener. A capture goes
 * through focus and then takePicture, and it ends in the activity's callbacks: decodePreviewBitmap
 * and onCaptureRequested on success, or onCaptureFailed. The camera opens lazily through start,
 * which several entry points call, and only stop gives it back.
 */
package com.alvetec.rdcframework.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alvetec.rdcframework.activities.CameraActivity;

import java.util.Collections;
import java.util.List;

/**
 * The live camera picture of the capture screen (android.hardware.Camera). It tells CameraActivity
 * where the check guide lies, hands preview frames to the auto capture, focuses on a tapped area
 * and takes the picture, whose JPEG goes to the activity.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements Camera.PreviewCallback {
    /** A check is about 2.2 times as wide as it is high; the guide takes this share of the width. */
    private static final float CHECK_ASPECT = 2.2f;
    private static final float GUIDE_WIDTH = 0.9f;

    public interface FrameListener {
        void onFrame(byte[] nv21, int width, int height);
    }

    /**
     * The view's context must be a CameraActivity, or the cast in the constructor throws
     * ClassCastException.
     */
    private final CameraActivity activity;
    private Camera camera;
    private FrameListener frameListener;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (CameraActivity) context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the screen size until the first layout, when onSizeChanged replaces it with the
        // view's own size.
        setFrames(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The preview's rectangle and, as fractions of it, the check guide (centred).
     */
    private void setFrames(int width, int height) {
        // This is the height that a guide of 90% width needs, as a fraction of the view's height,
        // capped at 0.9; the width then follows from the aspect. For a 1080 by 1920 view: 1080 ×
        // 0.9 / 2.2 / 1920 ≈ 0.23 high, and 0.23 × 1920 × 2.2 / 1080 ≈ 0.9 wide. Only views more
        // than 2.2 times as wide as high reach the cap, which gives a guide narrower than 90%.
        float guideHeight = Math.min(0.9f, width * GUIDE_WIDTH / CHECK_ASPECT / height);
        float guideWidth = guideHeight * height * CHECK_ASPECT / width;
        activity.frameRect = new Rect(0, 0, width, height);
        // Each edge sits half the unused fraction in from its side, e.g. a width of 0.9 gives left
        // 0.05 and right 0.95.
        activity.marginRect = new RectF((1 - guideWidth) / 2, (1 - guideHeight) / 2, (1 + guideWidth) / 2, (1 + guideHeight) / 2);
        // A separate copy, so a later change to one rectangle does not move the other.
        activity.frameBounds = new RectF(activity.marginRect);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero size can arrive during layout, and a zero height would divide by zero in
        // setFrames.
        if (width > 0 && height > 0) {
            setFrames(width, height);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The camera is claimed as soon as the view is attached, and only stop hands it back.
        start();
    }

    private void start() {
        // Makes start idempotent, so the repeated calls from attach, setFrameListener,
        // setPreviewFrozen and focus open the camera once.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns the first back-facing camera, or null when there is none; that
            // null then fails in setPreviewDisplay and ends in the catch.
            camera = Camera.open();
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("RDCFramework", "CameraPreview: camera unavailable", e);
            // Left null so the next start tries again and focus reports onCaptureFailed.
            camera = null;
        }
    }

    public void stop() {
        if (camera != null) {
            // The callback is removed before release so that no frame arrives for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Called when the screen returns from a captured picture to the live camera: the preview runs
     * again (frozen tells that it showed a capture until now).
     */
    public void setPreviewFrozen(boolean frozen) {
        start();
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
        start();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // The size is read from the camera for every frame, so the listener gets dimensions that
        // match the buffer.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        if (frameListener != null && data != null && size != null) {
            frameListener.onFrame(data, size.width, size.height);
        }
    }

    /**
     * Focuses on the area (camera coordinates, -1000 to 1000) and takes the picture.
     */
    public void focus(Rect area, int cameraMode) {
        start();
        if (camera == null) {
            activity.onCaptureFailed();
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Focus areas are set only when the camera supports at least one; otherwise it focuses
            // where it chooses.
            if (parameters.getMaxNumFocusAreas() > 0) {
                // 1000 is the highest weight a Camera.Area accepts.
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
                camera.setParameters(parameters);
            }
            // The picture is taken whether or not focusing succeeded.
            camera.autoFocus((success, focused) -> takePicture());
        } catch (RuntimeException e) {
            // If setting the parameters or starting autofocus throws, the picture is taken without
            // focusing.
            takePicture();
        }
    }

    private void takePicture() {
        camera.takePicture(null, null, (data, taken) -> {
            // A null or empty JPEG counts as a failed capture.
            if (data == null || data.length == 0) {
                activity.onCaptureFailed();
            } else {
                activity.decodePreviewBitmap(data);
                activity.onCaptureRequested();
            }
        });
    }

    /**
     * Sets the flash to "off", "auto" or "on" when the camera has that mode.
     */
    public boolean trySetFlashMode(String mode) {
        // Returns false when no camera is open, when the camera lists no flash modes (null) or
        // when it lacks this mode.
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }
}
