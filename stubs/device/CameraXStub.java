/*
 * STAND-IN for the device camera behind CameraX under Robolectric, which has no camera: the
 * process camera provider is ready at once and binds its use cases to no device, and an image
 * capture writes the JPEG of a check (CheckCameraShadow's scene) to the file it is given and
 * reports it saved. Registered by robolectric.properties for the start and the tests (with the
 * androidx.camera packages instrumented); the app's code knows nothing of it.
 */
package device;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class CameraXStub {
    /** How many pictures were taken. */
    public static int pictures;

    @Implements(ProcessCameraProvider.class)
    public static class Provider {
        @Implementation
        protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            return Futures.immediateFuture(Shadow.newInstanceOf(ProcessCameraProvider.class));
        }

        @Implementation
        protected void unbindAll() {
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            // Binds nothing and returns null, whereas CameraX returns the Camera the use cases
            // were bound to.
            return null;
        }
    }

    @Implements(ImageCapture.class)
    public static class Capture {
        @Implementation
        protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
            try (FileOutputStream out = new FileOutputStream(options.getFile())) {
                // Always writes a 2000x1500 picture, whatever resolution the capture was set up
                // with.
                CheckCameraShadow.picture(2000, 1500).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            pictures++;
            executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(options.getFile()))));
        }
    }
}
