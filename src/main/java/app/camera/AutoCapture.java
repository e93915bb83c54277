/*
 * Looks for the check in each preview frame using only the NV21 luma plane, sampling every STEP-th
 * pixel in both directions. One pass takes the mean luma as a threshold. A second pass splits the
 * samples into paper (brighter) and background, tracks the four extreme paper samples as corners,
 * and sums both groups. The corners are scaled to the activity's frameRect and passed to
 * updateDetectedBounds with the contrast and fill scores. start must run after the activity's
 * layout is set, because it looks up the preview view. aligned is set whenever a frame is scored.
 */
package app.camera;

import android.graphics.Point;
import android.graphics.Rect;

import app.geometry.CornerQuad;
import com.alvetec.rdcframework.activities.CameraActivity;
import com.alvetec.rdcframework.views.CameraPreview;
import com.cydalor.cydalor_core.R;

/**
 * Finds the check in the camera's preview frames: the bright paper against a darker background.
 * For each frame it reports the paper's corners to the capture screen with two scores from 0 to
 * 100: the contrast between paper and background, and how much of the guide the paper fills.
 */
public class AutoCapture implements CameraPreview.FrameListener {
    /**
     * Samples one pixel in every 4×4 block; a 640×480 frame gives 160×120 = 19200 samples.
     */
    private static final int STEP = 4;

    private final CameraActivity activity;
    private CameraPreview preview;
    /**
     * Volatile so that writes from one thread are seen by readers on other threads without
     * locking.
     */
    private volatile boolean running;
    private volatile boolean aligned;

    public AutoCapture(CameraActivity activity) {
        this.activity = activity;
    }

    public void start() {
        preview = activity.findViewById(R.id.cameraPreview);
        running = true;
        preview.setFrameListener(this);
    }

    public void stop() {
        running = false;
        if (preview != null) {
            preview.setFrameListener(null);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isAligned() {
        return aligned;
    }

    @Override
    public void onFrame(byte[] nv21, int width, int height) {
        // The first width×height bytes of an NV21 buffer are the luma plane, so a shorter buffer
        // cannot be read and the frame is skipped.
        if (!running || nv21.length < width * height) {
            return;
        }
        long sum = 0;
        int count = 0;
        for (int y = 0; y < height; y += STEP) {
            for (int x = 0; x < width; x += STEP) {
                sum += nv21[y * width + x] & 0xff;
                count++;
            }
        }
        // The mean sampled luma is used as the split point; for example, a sample sum of 2,304,000
        // over 19200 samples gives a threshold of 120.
        int threshold = (int) (sum / count);
        long paperSum = 0, backgroundSum = 0;
        int paper = 0;
        Point topLeft = null, topRight = null, bottomLeft = null, bottomRight = null;
        for (int y = 0; y < height; y += STEP) {
            for (int x = 0; x < width; x += STEP) {
                int luma = nv21[y * width + x] & 0xff;
                // Samples equal to the threshold count as background, so a frame of one uniform
                // brightness has no paper at all.
                if (luma <= threshold) {
                    backgroundSum += luma;
                    continue;
                }
                paperSum += luma;
                paper++;
                // The top-left corner minimises x+y and the bottom-right corner maximises it. The
                // top-right corner maximises x−y and the bottom-left corner minimises it. Ties
                // keep the first sample found in row order.
                if (topLeft == null || x + y < topLeft.x + topLeft.y) topLeft = new Point(x, y);
                if (bottomRight == null || x + y > bottomRight.x + bottomRight.y) bottomRight = new Point(x, y);
                if (topRight == null || x - y > topRight.x - topRight.y) topRight = new Point(x, y);
                if (bottomLeft == null || x - y < bottomLeft.x - bottomLeft.y) bottomLeft = new Point(x, y);
            }
        }
        // With no paper, or with every sample counted as paper, the split says nothing about the
        // check. Zero corners and zero scores are reported, and aligned is cleared.
        if (paper == 0 || paper == count) {
            aligned = false;
            activity.updateDetectedBounds(new Point(), new Point(), new Point(), new Point(), 0, 0);
            return;
        }
        // The difference of the two mean lumas is taken as a share of 255. Paper averaging 200
        // against background averaging 80 scores 100×120/255 ≈ 47.
        float contrast = 100f * ((float) paperSum / paper - (float) backgroundSum / (count - paper)) / 255f;
        Rect frame = activity.frameRect;
        float scaleX = (float) frame.width() / width;
        float scaleY = (float) frame.height() / height;
        Point[] corners = { topLeft, topRight, bottomLeft, bottomRight };
        for (Point corner : corners) {
            // Corners are mutated in place. Each coordinate is held at a minimum of 1 after
            // scaling, so a corner is never reported at 0.
            corner.set(Math.max(1, (int) (corner.x * scaleX)), Math.max(1, (int) (corner.y * scaleY)));
        }
        float guideArea = frame.width() * activity.marginRect.width() * frame.height() * activity.marginRect.height();
        // Each sample stands for STEP×STEP frame pixels, and scaleX×scaleY converts that to view
        // pixels.
        float paperArea = paper * STEP * STEP * scaleX * scaleY;
        // The fill score is capped at 100, so paper larger than guideArea still scores 100.
        float fill = Math.min(100f, 100f * paperArea / guideArea);
        // Alignment needs all four corners to be within 5 degrees of a right angle, each measured
        // between its two neighbouring corners.
        aligned = square(topLeft, topRight, bottomLeft) && square(topRight, topLeft, bottomRight)
                && square(bottomLeft, topLeft, bottomRight) && square(bottomRight, topRight, bottomLeft);
        activity.updateDetectedBounds(topLeft, topRight, bottomLeft, bottomRight, contrast, fill);
    }

    private static boolean square(Point vertex, Point a, Point b) {
        double angle = CornerQuad.angle(vertex, a, b);
        return angle >= 85 && angle <= 95;
    }
}
