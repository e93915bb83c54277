/*
 * STAND-IN for the device camera (Camera) under Robolectric, the host. A shadow
 * that the start and the tests register (robolectric.properties); the app's code
 * knows nothing of it. While the preview runs it hands out preview frames (NV21) of a scene made
 * for it: a check on a dark table, where `scene` says, in a 16:9 picture. Auto focus succeeds at
 * once and a picture is the JPEG of the same scene. It has the flash modes off, auto and on.
 * The check is the one it is given: its number and amount on the front and, face down, its back
 * with the printed "ENDORSE HERE" and the endorsement (none: a blank endorsement area).
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class CheckCameraShadow extends ShadowCamera {
    public static final int PICTURE_WIDTH = 1600, PICTURE_HEIGHT = 900, PREVIEW_WIDTH = 800, PREVIEW_HEIGHT = 450;
    /** Where the check lies in the picture, as fractions: centred, 90% wide, a check's 2.2:1. */
    public static RectF scene = new RectF(0.05f, 0.1364f, 0.95f, 0.8636f);
    /** The check before the camera: its number and amount, and the endorsement on its back. */
    public static String number = "1001", amount = "$125.50", endorsement = null;
    /** Whether the check lies face down, so the camera sees its back. */
    public static boolean faceDown = false;

    @RealObject private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    private final Runnable frames = new Runnable() {
        @Override
        public void run() {
            if (callback != null && isPreviewing()) {
                callback.onPreviewFrame(previewFrame(), camera);
            }
            handler.postDelayed(this, 100);
        }
    };

    /**
     * The scene: a dark table and a white check with dark writing on it. On the back the
     * endorsement area is its right end, written across the check (read with the check turned).
     */
    public static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 30, 34));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(245, 245, 240));
        RectF check = new RectF(scene.left * width, scene.top * height, scene.right * width, scene.bottom * height);
        canvas.drawRect(check, paint);
        paint.setColor(Color.rgb(20, 20, 60));
        paint.setAntiAlias(true);
        paint.setTextSize(check.height() * (faceDown ? 0.055f : 0.07f));
        if (faceDown) {
            String[] lines = endorsement == null ? new String[] { "ENDORSE HERE" } : new String[] { "ENDORSE HERE", endorsement };
            for (int i = 0; i < lines.length; i++) {
                float x = check.right - check.width() * (0.03f + 0.07f * i), y = check.top + check.height() * 0.08f;
                canvas.save();
                canvas.rotate(90, x, y);
                canvas.drawText(lines[i], x, y, paint);
                canvas.restore();
            }
            return bitmap;
        }
        canvas.drawText("No. " + number, check.left + check.width() * 0.75f, check.top + check.height() * 0.15f, paint);
        canvas.drawText(amount, check.left + check.width() * 0.75f, check.top + check.height() * 0.5f, paint);
        for (float line = 0.2f; line < 0.9f; line += 0.15f) {
            canvas.drawRect(check.left + check.width() * 0.08f, check.top + check.height() * line,
                    check.left + check.width() * 0.6f, check.top + check.height() * line + check.height() * 0.03f, paint);
        }
        return bitmap;
    }

    private static byte[] previewFrame() {
        Bitmap bitmap = picture(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        int[] pixels = new int[PREVIEW_WIDTH * PREVIEW_HEIGHT];
        bitmap.getPixels(pixels, 0, PREVIEW_WIDTH, 0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        // Only the luma plane carries the scene; filling the chroma bytes with 128 makes every
        // frame grey, unlike a real camera's colour frames.
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            nv21[i] = (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
        }
        Arrays.fill(nv21, pixels.length, nv21.length, (byte) 128);
        return nv21;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        ShadowParameters shadow = Shadow.extract(parameters);
        if (parameters.getSupportedFlashModes() == null || parameters.getSupportedFlashModes().size() < 3) {
            shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON);
            // Preview and picture sizes are fixed here, whatever sizes the hardware offers.
            parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            parameters.setPictureSize(PICTURE_WIDTH, PICTURE_HEIGHT);
            super.setParameters(parameters);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        super.setPreviewCallback(previewCallback);
        callback = previewCallback;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(frames);
        handler.postDelayed(frames, 100);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(frames);
    }

    @Implementation
    @Override
    protected void release() {
        handler.removeCallbacks(frames);
        super.release();
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback autoFocusCallback) {
        // Focus always reports success, whereas a real camera can report false.
        handler.post(() -> autoFocusCallback.onAutoFocus(true, camera));
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture(PICTURE_WIDTH, PICTURE_HEIGHT).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] data = out.toByteArray();
        // The shutter and raw callbacks are never called. The preview keeps running and sending
        // frames, whereas a real Camera stops the preview after a picture.
        handler.post(() -> jpeg.onPictureTaken(data, camera));
    }
}
