/*
 * Runs a full-screen CameraX preview from the back camera and saves one side of a check to a fixed
 * file in app storage before opening DepositPreviewActivity. As a plain Activity it keeps its own
 * LifecycleRegistry, moved by onCreate, onResume, onPause and onDestroy, and CameraX binds the
 * preview and capture use cases to it. onResume checks the session timeout, then requests the
 * camera provider. Once the provider is ready the use cases are bound and the capture button can
 * shoot. A saved photo is read back, scaled to 1600x1200, re-encoded as JPEG at quality 30 and
 * written over the same file, and its path is passed to DepositViewActivity and
 * DepositMenuActivity before the preview opens.
 */
package com.cydalor.cydalor_core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

public class DepositTakePictureActivity extends Activity
        implements LifecycleOwner {
    private PreviewView previewView;
    private ImageButton captureButton;
    private LifecycleRegistry lifecycleRegistry;
    /**
     * Null until onCameraProviderReady binds the camera; takePhoto shows "Camera not ready"
     * instead of shooting before then.
     */
    private ImageCapture imageCapture;
    /**
     * From the ".cameraWhich" extra; "front" selects the front file name and hides the endorsement
     * views, and any other value is handled as the back.
     */
    private String cameraSide;

    /**
     * Deletes the entries directly inside the cache directory; File.delete removes a subdirectory
     * only if it is empty.
     */
    private void clearCacheDir() {
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            for (File file : cacheDir.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Runs on the main executor when the provider future completes. unbindAll clears use cases
     * bound earlier, so each onResume binds fresh ones instead of adding to the old. A failed or
     * interrupted future is printed, and imageCapture keeps its previous value.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Capture favors latency and saves at full JPEG quality; resizeImage lowers the
            // quality afterwards.
            imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setJpegQuality(100)
                    .build();
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Click listener for the "got it" text; it hides only the clicked view, not the endorsement
     * text.
     */
    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the file in 1024-byte chunks. On an IOException the error is printed and the bytes
     * read so far are returned, which can be an empty array.
     */
    private byte[] readFileBytes(File file) {
        // Read the file from disk
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * The listener runs onCameraProviderReady on the main thread once getInstance's future
     * completes.
     */
    private void startCameraProvider() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(
                () -> onCameraProviderReady(cameraProviderFuture),
                ContextCompat.getMainExecutor(this)
        );
    }

    private void onCaptureClicked(View view) {
        takePhoto();
    }

    /**
     * Each side is saved under a fixed name in getFilesDir(), so a new capture of a side replaces
     * the earlier file.
     */
    private void takePhoto() {
        if (imageCapture == null) {
            showToast("Camera not ready");
            return;
        }

        String filename = null;
        if (cameraSide.equals("front")) {
            filename = "check_front.jpg";
        } else {
            filename = "check_back.jpg";
        }

        File file = new File(getFilesDir(), filename);
        String path = file.getAbsolutePath();
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // The callback runs on the main executor, so the resize, the file write and the start of
        // the next activity all happen on the main thread.
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                // Read the image from disk
                byte[] imageBytes = readFileBytes(file);
                byte[] resizedBytes = resizeImage(imageBytes);

                // Overwrite the file with resized image
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(resizedBytes);
                    fos.close();
                    DepositViewActivity.setImagePath(path);
                    DepositMenuActivity.setImagePath(path, cameraSide);
                    Intent intent = new Intent(DepositTakePictureActivity.this, DepositPreviewActivity.class);
                    intent.putExtra(getString(R.string.intent_prefix) + ".cameraWhich",cameraSide);
                    startActivity(intent);
                    finish();
                } catch (IOException e) {
                    UiUtils.showMessageDialog(DepositTakePictureActivity.this, "Unable to capture image. Please try again. If this problem still persists, please contact your credit union.", true);
                    Log.e("CameraError", "Error saving resized image: " + e.getMessage());
                }
            }

            @Override
            public void onError(ImageCaptureException exception) {
                // Logs the error and shows a toast; the screen stays open so the user can press
                // capture again.
                Log.e("CameraError", "Error capturing image: " + exception.getMessage());
                showToast("Error capturing image");
            }

        });
    }

    /**
     * Returns the registry created in onCreate, which CameraX watches to open and release the
     * camera bound in onCameraProviderReady.
     */
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Scales to exactly 1600x1200 whatever the source size: a 4000x3000 capture is scaled by 0.4
     * on both axes, while other aspect ratios are scaled unevenly. It then compresses to JPEG
     * quality 30 and recycles both bitmaps after compress has put the bytes in baos.
     */
    byte[] resizeImage(byte[] imageBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        int newWidth = 1600; // Set the new width
        int newHeight = 1200; // Set the new height
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);  // Compress the bitmap as JPEG with 30% quality
        bitmap.recycle();
        resizedBitmap.recycle();
        return baos.toByteArray();
    }

    @Override
    public void onBackPressed() {
        // Sets the shared DepositViewActivity.captureStatus to -2 before closing;
        // DepositPreviewActivity treats any value other than 1 or 2 as the entry path.
        DepositViewActivity.captureStatus = -2;
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features and the full-screen flag are set before setContentView, because
        // requestWindowFeature only takes effect before content is added.
        this.requestWindowFeature(1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_deposit_take_picture);
        SharedData app = (SharedData) getApplication();
        app.ensureInitialized();

        previewView = findViewById(R.id.previewView);

        Intent myIntent = getIntent();
        cameraSide = myIntent.getStringExtra(getString(R.string.intent_prefix) + ".cameraWhich");
        String side;

        if (cameraSide.equals("front")) {
            side = "Front";
        } else { // back
            side = "Back";
        }

        ((TextView) findViewById(R.id.textView_instructions)).setText(side + " of Check\nInclude all four corners.");

        TextView endorsementView = findViewById(R.id.textView_endorsement);
        TextView dismissView = findViewById(R.id.textView_gotIt);
        if (cameraSide.equals("front")) {
            endorsementView.setVisibility(View.GONE);
            dismissView.setVisibility(View.GONE);
        } else {
            dismissView.setOnClickListener(DepositTakePictureActivity::hideView);
            String endorsement = "";
            // JSON feeds take the endorsement from the static rdcEndorse, while XML feeds read it
            // from /appfeed/menu/rdc/rdcEndorse. Non-empty text is shown in bold and made
            // scrollable; empty text leaves the layout's own content.
            if (app.isJsonFeed()) {
                endorsement = DepositViewActivity.rdcEndorse;
            } else {
                endorsement = app.getXPathText(app.getAppFeedDocument(), "/appfeed/menu/rdc/rdcEndorse/text()");
            }
            if (!endorsement.isEmpty()) {
                endorsementView.setText(Html.fromHtml("<b>" + endorsement + "</b>"));
                endorsementView.setMovementMethod(new ScrollingMovementMethod());
            }
        }

        // The registry starts at CREATED and reaches RESUMED only in onResume, which is where the
        // camera gets bound.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

        captureButton = findViewById(R.id.imageButton_takePhoto);
        captureButton.setOnClickListener(this::onCaptureClicked);
        // Alpha 80 of 255 leaves the button background mostly see-through over the preview.
        captureButton.getBackground().setAlpha(80);

        // Clears the cache directory each time the screen is created.
        clearCacheDir();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Returns the registry to STARTED; nothing sets CREATED between onPause and onDestroy.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    protected void onDestroy() {
        // The bound camera is released with the screen.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedData app = (SharedData) getApplication();
        app.ensureInitialized();
        // check timeout
        Date endTime = new Date(System.currentTimeMillis());
        Date loginTime = app.getLastActiveTime();
        long diffInMillis = endTime.getTime() - loginTime.getTime();
        long diffInSeconds = diffInMillis/1000L;
        int timeoutSeconds = app.getTimeoutSeconds();
        // Same timeout rule as the other screens: whole seconds since the last active time are
        // compared with >=, so 300,000 ms against a 300-second limit counts as expired.
        if (diffInSeconds >= timeoutSeconds) {
            String message = getString(R.string.session_timeout_message);
            app.setErrorMessage(message);
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", message);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        // The registry is resumed before the provider is requested, and each resume binds again
        // because onCameraProviderReady unbinds everything first.
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        startCameraProvider();
    }
}
