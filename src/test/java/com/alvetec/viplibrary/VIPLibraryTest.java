/*
 * Tests the image analysis library directly on synthetic photos from the camera shadow. analyze
 * returns JSON holding either error codes or the cropped black-and-white and colour images, both
 * as Bitmaps and as PNG and JPEG bytes. testEndorsement scores a face-down back against the
 * expected text through a stub OCR server. blackPixels is the shared measure used to compare how
 * dark two black-and-white results are.
 */
package com.alvetec.viplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import device.CheckCameraShadow;
import ocrserver.OcrStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VIPLibraryTest {
    /**
     * The same guide rectangle goes to every analyze call, so results differ only by the photo,
     * the optional rectangle and the last argument.
     */
    private static final RectF GUIDE = new RectF(0.05f, 0.1364f, 0.95f, 0.8636f);

    /**
     * Counts pure black pixels on a grid of every third row and column; for example, a 300 by 150
     * image samples 100 by 50, or 5000, points. Only relative counts are compared.
     */
    private static int blackPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 3) {
            for (int x = 0; x < bitmap.getWidth(); x += 3) {
                count += bitmap.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void theCheckIsCroppedAndItsBlackAndWhiteThresholdFollowsTheScale() throws Exception {
        Bitmap photo = CheckCameraShadow.picture(1600, 900);
        VIPLibrary library = new VIPLibrary();

        // A 1600 by 900 photo with no rectangle and scale 0.5 gives no errors. The decoded
        // black-and-white crop has a width-to-height ratio within 0.05 of 2.2, and the colour JPEG
        // has the same width.
        JSONObject normal = library.analyze(photo, null, GUIDE, 0.5f);
        assertEquals(0, normal.getJSONArray("errors").length());
        byte[] png = (byte[]) normal.get("imageBWData");
        Bitmap bw = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(2.2, (double) bw.getWidth() / bw.getHeight(), 0.05);
        byte[] jpeg = (byte[]) normal.get("imageColorData");
        assertEquals(bw.getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // On the same photo, a scale of 1.0 must give more black samples than 0.5, which shows
        // that the threshold follows the scale.
        Bitmap darker = (Bitmap) library.analyze(photo, null, GUIDE, 1.0f).get("imageBW");
        assertTrue(blackPixels(darker) > blackPixels((Bitmap) normal.get("imageBW")));

        // Passing a 1000 by 450 rectangle makes the colour image exactly 1000 pixels wide, so the
        // given rectangle sets the crop.
        Bitmap back = (Bitmap) library.analyze(photo, new Rect(0, 0, 1000, 450), GUIDE, 0.5f).get("imageColor");
        assertEquals(1000, back.getWidth());
    }

    @Test
    public void unusablePhotosGiveTheirCodes() throws Exception {
        VIPLibrary library = new VIPLibrary();
        Bitmap empty = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
        empty.eraseColor(Color.DKGRAY);
        // A flat dark grey frame has no check in it, so its first error is CHECK_NOT_FOUND.
        assertEquals(VIPLibrary.CHECK_NOT_FOUND, library.analyze(empty, null, GUIDE, 0.5f).getJSONArray("errors").getString(0));

        Bitmap dark = CheckCameraShadow.picture(1600, 900);
        int[] pixels = new int[dark.getWidth() * dark.getHeight()];
        dark.getPixels(pixels, 0, dark.getWidth(), 0, 0, dark.getWidth(), dark.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Integer division by 4 darkens each channel, for example from 200 to 50, which keeps
            // the check's shapes but cuts the brightness to a quarter.
            pixels[i] = Color.rgb(Color.red(pixels[i]) / 4, Color.green(pixels[i]) / 4, Color.blue(pixels[i]) / 4);
        }
        dark.setPixels(pixels, 0, dark.getWidth(), 0, 0, dark.getWidth(), dark.getHeight());
        assertEquals(VIPLibrary.IMAGE_TOO_DARK, library.analyze(dark, null, GUIDE, 0.5f).getJSONArray("errors").getString(0));

        // The same synthetic check at 400 by 225 is rejected for its size.
        Bitmap small = CheckCameraShadow.picture(400, 225);
        assertEquals(VIPLibrary.IMAGE_TOO_SMALL, library.analyze(small, null, GUIDE, 0.5f).getJSONArray("errors").getString(0));
    }

    /**
     * With the shadow face down, its endorsement setting decides the text on the back photo.
     * Scored through the stub OCR server with threshold 70 and the matching key, the expected
     * phrase passes with a score of 100 and other text fails. A wrong key also fails, and without
     * a key the result is not tested.
     */
    @Test
    public void theEndorsementIsReadAndScoredWhenTheServerGivesAKey() throws Exception {
        OcrStubServer ocr = new OcrStubServer("test-key");
        String url = ocr.start();
        CheckCameraShadow.faceDown = true;
        try {
            ArrayList<String> expected = new ArrayList<>(Collections.singletonList("FOR MOBILE DEPOSIT ONLY"));
            CheckCameraShadow.endorsement = "FOR MOBILE DEPOSIT ONLY";
            Bitmap endorsed = CheckCameraShadow.picture(1600, 900);
            assertEquals(RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_PASSED,
                    VIPLibrary.testEndorsement(endorsed, expected, (short) 70, url, "test-key"));
            assertEquals(100, RearEndorsementTest.lastScore);
            CheckCameraShadow.endorsement = "PAY TO THE ORDER OF";
            assertEquals(RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_FAILED,
                    VIPLibrary.testEndorsement(CheckCameraShadow.picture(1600, 900), expected, (short) 70, url, "test-key"));
            assertEquals(RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_FAILED,
                    VIPLibrary.testEndorsement(endorsed, expected, (short) 70, url, "wrong-key"));
            assertEquals(RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_NOT_TESTED,
                    VIPLibrary.testEndorsement(endorsed, expected, (short) 70, url, ""));
        } finally {
            // The shadow's static settings are reset so later picture calls give a normal face-up
            // check.
            ocr.stop();
            CheckCameraShadow.faceDown = false;
            CheckCameraShadow.endorsement = null;
        }
    }
}
