/*
 * Turns a photo of one side of a check into a cropped colour image and a black-and-white image, or
 * into error codes. analyze reads all the pixels once and estimates brightness in a window around
 * the guide. It takes the bounding box of the samples brighter than average as the check and tests
 * its proportions. It then crops the check and rescales it when asked, tests size and darkness,
 * and last of all thresholds it. Results travel in a JSONObject whose "errors" array is always
 * present, and endorsement reading is passed on to RearEndorsementTest.
 */
package com.alvetec.viplibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Check image processing: finds the check in a photo, crops it, makes its black-and-white image and
 * tells whether the picture is usable.
 */
public class VIPLibrary {
    /**
     * Logs the endorsement test's requests and replies.
     */
    public static boolean debug = false;

    /**
     * Codes put in the result's errors array; IMAGE_TOO_SMALL and IMAGE_TOO_DARK can appear
     * together.
     */
    public static final String CHECK_NOT_FOUND = "CheckNotFound";
    public static final String IMAGE_TOO_DARK = "ImageTooDark";
    public static final String IMAGE_TOO_SMALL = "ImageTooSmall";

    /**
     * Sampling stride in both directions, so the search looks at one pixel in four.
     */
    private static final int STEP = 2;

    /**
     * Analyses a photo of one side. The check is looked for around frameBounds (the guide, as
     * fractions of the photo); bounds, when given (the back), is the front's size, to which the back
     * is scaled. The black-and-white threshold is scale (0 to 1) times the check's mean brightness,
     * plus a quarter of it. The result holds "errors" (codes) and, when there are none, "imageColor"
     * and "imageBW" (Bitmaps) with "imageColorData" (JPEG) and "imageBWData" (PNG).
     */
    public JSONObject analyze(Bitmap photo, Rect bounds, RectF frameBounds, float scale) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        result.put("errors", errors);
        int width = photo.getWidth(), height = photo.getHeight();
        // The whole photo is copied as ARGB ints of 4 bytes each, so a 4000 by 3000 photo takes 48
        // MB.
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);

        // Without frameBounds the whole photo is searched.
        RectF search = frameBounds == null ? new RectF(0, 0, 1, 1) : frameBounds;
        // The window is the guide widened by 10% of its own size on each side; a guide from 0.05
        // to 0.95 becomes -0.04 to 1.04, which clamps to the full width.
        float marginX = search.width() * 0.1f, marginY = search.height() * 0.1f;
        int left = clamp((search.left - marginX) * width, width), right = clamp((search.right + marginX) * width, width);
        int top = clamp((search.top - marginY) * height, height), bottom = clamp((search.bottom + marginY) * height, height);
        long sum = 0;
        int count = 0;
        for (int y = top; y < bottom; y += STEP) {
            for (int x = left; x < right; x += STEP) {
                sum += luma(pixels[y * width + x]);
                count++;
            }
        }
        // The mean luma of the sampled pixels. An empty window gives 256, which no luma (0 to 255)
        // exceeds, so the check is then not found.
        int threshold = count == 0 ? 256 : (int) (sum / count);
        Rect check = null;
        // Every sample brighter than the mean widens the box, so the check is the bounding box of
        // all bright samples; one bright spot far from the check stretches it.
        for (int y = top; y < bottom; y += STEP) {
            for (int x = left; x < right; x += STEP) {
                if (luma(pixels[y * width + x]) > threshold) {
                    if (check == null) {
                        check = new Rect(x, y, x + 1, y + 1);
                    } else {
                        check.union(x, y);
                    }
                }
            }
        }
        // Accepts boxes 1.6 to 3.2 times as wide as high, around a check's 2.2; e.g. 1800 by 800
        // gives 2.25 and passes, while a square gives 1 and fails.
        float aspect = check == null ? 0 : (float) check.width() / check.height();
        if (check == null || aspect < 1.6f || aspect > 3.2f) {
            errors.put(CHECK_NOT_FOUND);
            return result;
        }
        // The crop is taken from the full photo, not from the sampled grid.
        Bitmap color = Bitmap.createBitmap(photo, check.left, check.top, check.width(), check.height());
        // The back is stretched to the front's exact size, which may change its proportions.
        if (bounds != null && bounds.width() > 0 && bounds.height() > 0) {
            color = Bitmap.createScaledBitmap(color, bounds.width(), bounds.height(), true);
        }
        // The width is tested after scaling, so for the back the front's width is what counts.
        if (color.getWidth() < 600) {
            errors.put(IMAGE_TOO_SMALL);
        }
        int cropWidth = color.getWidth(), cropHeight = color.getHeight();
        int[] cropPixels = new int[cropWidth * cropHeight];
        color.getPixels(cropPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);
        long cropSum = 0;
        for (int pixel : cropPixels) {
            cropSum += luma(pixel);
        }
        // The mean covers every crop pixel, not just the samples, and it drives both the darkness
        // test and the black-and-white threshold.
        int mean = (int) (cropSum / cropPixels.length);
        if (mean < 80) {
            errors.put(IMAGE_TOO_DARK);
        }
        // Any error stops here, so a result with errors carries no images.
        if (errors.length() > 0) {
            return result;
        }
        // For example, mean 200 and scale 0.5 give 200 × 0.75 = 150, so luma 149 becomes black and
        // 150 white; a scale of 0.75 or more puts the threshold at or above the mean.
        int bwThreshold = (int) (mean * (0.25f + scale));
        for (int i = 0; i < cropPixels.length; i++) {
            cropPixels[i] = luma(cropPixels[i]) < bwThreshold ? Color.BLACK : Color.WHITE;
        }
        Bitmap bw = Bitmap.createBitmap(cropPixels, cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        // Bitmaps and byte arrays are held as plain object values, which toString would not
        // reproduce.
        result.put("imageColor", color);
        result.put("imageBW", bw);
        result.put("imageColorData", encode(color, Bitmap.CompressFormat.JPEG));
        result.put("imageBWData", encode(bw, Bitmap.CompressFormat.PNG));
        return result;
    }

    /**
     * Reads the endorsement on the back through the OCR service and scores it against the
     * expected endorsements.
     */
    public static RearEndorsementTest.EndorsementResult testEndorsement(Bitmap back, ArrayList<String> endorsements, short threshold,
                                                                       String visionUrl, String apiKey) {
        // Passes the arguments straight through.
        return RearEndorsementTest.verifyEndorsement(back, endorsements, threshold, visionUrl, apiKey);
    }

    private static int clamp(float value, int max) {
        // Truncates toward zero and limits the value to 0..max; max itself is allowed because the
        // loops treat right and bottom as exclusive.
        return Math.max(0, Math.min(max, (int) value));
    }

    private static int luma(int pixel) {
        // Integer luma with weights 0.299, 0.587 and 0.114, ignoring alpha; e.g. pure red gives
        // 255 × 299 / 1000 = 76.
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 85 applies to JPEG, while PNG is lossless and ignores it.
        bitmap.compress(format, 85, out);
        return out.toByteArray();
    }
}
