/*
 * Two one-way callbacks from the camera preview; neither returns a value.
 */
package deposit.ui;

/**
 * Told by the camera preview how a capture ended.
 */
public interface CameraListener {
    void onCaptureRequested();

    void onCaptureFailed();
}
