/*
 * Robolectric end-to-end tests of the check camera flow. A deposit screen is opened for a member
 * the stub deposit server marks as registered, and Take Photo launches the camera activity. The
 * instruction screens are read and closed, the camera preview is driven by idling the main looper
 * and drawing frames, and a tap on the guide captures each side. Results are checked in the model,
 * on disk and in what the stub server received, along with endorsement scoring through a stub OCR
 * server and the camera settings that are kept. takePhotos sets the camera controller that
 * readInstructions pauses and resumes, so it must run first.
 */
package com.alvetec.rdcframework.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.DepositFixture.await;
import static support.DepositFixture.awaitValue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ScanPage;
import deposit.ui.BackInstructionFragment;
import deposit.ui.DepositFragment;
import deposit.ui.FrontInstructionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.alvetec.viplibrary.RearEndorsementTest;
import com.cydalor.cydalor_core.R;
import device.CheckCameraShadow;
import ocrserver.OcrStubServer;
import rdcserver.RdcStubServer;
import support.BankFixture;
import support.DepositFixture;
import support.DepositScreen;

/**
 * The w640dp-h360dp qualifier gives every test a landscape screen of that size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class CheckCaptureJobsTest {
    private DepositModel model;
    private AppCompatActivity screen;
    private AuthSession session;

    /**
     * Every test starts from a fresh model, and the application gets a camera feature and the
     * camera permission; the permission test takes the permission away again for itself.
     */
    @Before
    public void setUp() throws Exception {
        model = DepositFixture.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Marks the member as registered on the stub server before the screen opens, waits for the
     * model to see that status, then takes the selected session and waits for its deposit's first
     * item; every test calls this before it uses session.
     */
    private void openScreen(String member) throws Exception {
        DepositFixture.server.setStatus(member, RdcStubServer.REGISTERED);
        screen = DepositScreen.open(member).get();
        await(() -> model.accountStatus == DepositModel.AccountStatus.REGISTERED);
        session = model.getSelectedDeposit().getValue();
        awaitValue(model.getDepositItems(session), d -> d.items.size() == 1);
    }

    /**
     * Controller of the camera activity that takePhotos started last; readInstructions pauses and
     * resumes it through this field.
     */
    private ActivityController<CameraActivity> camera;

    /**
     * Waits until Take Photo exists and is enabled, clicks it, checks that the started intent is
     * for the camera activity, and builds that activity from the same intent so its extras reach
     * it.
     */
    private CameraActivity takePhotos() throws Exception {
        await(() -> screen.findViewById(R.id.takePhotoButton) != null && screen.findViewById(R.id.takePhotoButton).isEnabled());
        screen.findViewById(R.id.takePhotoButton).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        return camera.get();
    }

    /**
     * Reads the instructions the camera opens, ticks "do not show" if asked, and returns with OK;
     * the camera screen is paused while they cover it.
     */
    private Fragment readInstructions(CameraActivity camera, boolean doNotShow) throws Exception {
        // The wait comes first, so the camera is paused only once it has really started the
        // instruction screen.
        await(() -> shadowOf(camera).peekNextStartedActivity() != null);
        this.camera.pause();
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraInstructionActivity.class.getName(), intent.getComponent().getClassName());
        CameraInstructionActivity instructions = Robolectric.buildActivity(CameraInstructionActivity.class, intent).setup().get();
        Fragment page = instructions.getSupportFragmentManager().findFragmentById(R.id.instruction_container);
        if (doNotShow) {
            instructions.findViewById(R.id.doNotShow).performClick();
        }
        instructions.findViewById(R.id.ok_button).performClick();
        assertTrue(instructions.isFinishing());
        // The instruction activity is built on its own, so its finishing result is handed to the
        // camera by hand before the camera resumes.
        shadowOf(camera).receiveResult(intent, Activity.RESULT_OK, null);
        this.camera.resume();
        return page;
    }

    /** Lets the guide play and draws the screen, as the display does, for the given time. */
    private static void show(CameraActivity camera, long millis) {
        // One frame bitmap is reused for every draw. The loop takes millis/100 steps: for example,
        // 4000 ms gives 40 looper advances of 100 ms, with the camera view drawn after each one
        // whenever it exists.
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (camera.cameraView != null) {
                camera.cameraView.draw(new Canvas(frame));
            }
        }
    }

    /**
     * A down and an up at the same point, 320,180, 50 ms apart, make one tap on the camera view.
     */
    private static void tapGuide(CameraActivity camera) {
        long now = SystemClock.uptimeMillis();
        camera.cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 320, 180, 0));
        camera.cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 320, 180, 0));
    }

    /**
     * The captured image is ready to look at once the result image view has a drawable.
     */
    private static void awaitReview(CameraActivity camera) throws InterruptedException {
        await(() -> ((ImageView) camera.findViewById(R.id.resultImage)).getDrawable() != null);
    }

    /**
     * The front is tapped, shown in the result image and accepted, which opens the back
     * instructions; the back tap finishes the camera directly. After that, the model must show an
     * initialized deposit whose item has both sizes, and the server's single item must have a back
     * and a front equal to the black-and-white front on disk.
     */
    @Test
    public void aTappedFrontAndBackAreReviewedSavedAndSent() throws Exception {
        openScreen("4001");
        CameraActivity camera = takePhotos();
        assertTrue(readInstructions(camera, false) instanceof FrontInstructionFragment);
        show(camera, 4000);
        tapGuide(camera);
        awaitReview(camera);

        camera.findViewById(R.id.acceptButton).performClick();
        assertTrue(readInstructions(camera, false) instanceof BackInstructionFragment);
        show(camera, 4000);
        tapGuide(camera);
        await(camera::isFinishing);

        Deposit sent = awaitValue(model.getDepositItems(session),
                d -> d.isInitialized() && d.items.get(0).hasSize() && d.items.get(0).hasOriginalSize());
        // Polling until the back is present keeps the reads below from seeing an item that has
        // only part of its images.
        await(() -> DepositFixture.server.itemsOf(sent.getId()).size() == 1
                && DepositFixture.server.itemsOf(sent.getId()).get(0).back != null);
        RdcStubServer.Item stored = DepositFixture.server.itemsOf(sent.getId()).get(0);
        assertArrayEquals(stored.front, DepositFixture.onDisk(() -> model.getItemImageBytes(sent.items.get(0), ScanPage.ColorMode.FRONTBW)));
        // The front must carry no usability flag, and the deposit screen must show the front
        // thumbnail while its status still reports the check as incomplete.
        assertFalse(sent.items.get(0).getFrontImages().contains("FrontImageUsability"));
        await(() -> ((ImageView) screen.findViewById(R.id.frontImage)).getDrawable() != null);
        assertEquals(screen.getString(R.string.check_incomplete), ((TextView) screen.findViewById(R.id.statusText)).getText().toString());
    }

    /**
     * Runs the capture twice with the stub OCR server's address and key set on the deposit server:
     * once for an endorsed back and once for a blank one, each on its own member and check number.
     * Each pass captures the front normally, then turns the camera shadow face down with the given
     * endorsement just before the back tap.
     */
    @Test
    public void anEndorsedBackPassesTheEndorsementTestAndABlankBackIsFlaggedAndListed() throws Exception {
        OcrStubServer ocr = new OcrStubServer("ocr-key");
        DepositFixture.server.visionUrl = ocr.start();
        DepositFixture.server.apiKey = "ocr-key";
        try {
            for (String endorsement : new String[] { "FOR MOBILE DEPOSIT ONLY", null }) {
                openScreen(endorsement == null ? "4005" : "4004");
                CheckCameraShadow.number = endorsement == null ? "1002" : "1001";
                CameraActivity camera = takePhotos();
                readInstructions(camera, false);
                show(camera, 4000);
                tapGuide(camera);
                awaitReview(camera);
                camera.findViewById(R.id.acceptButton).performClick();
                readInstructions(camera, false);
                show(camera, 4000);
                // faceDown and endorsement are static settings of the camera shadow. They are set
                // only for the back tap and faceDown is cleared once the camera finishes, so the
                // next pass's front is taken face up.
                CheckCameraShadow.faceDown = true;
                CheckCameraShadow.endorsement = endorsement;
                tapGuide(camera);
                await(camera::isFinishing);
                CheckCameraShadow.faceDown = false;

                Deposit sent = awaitValue(model.getDepositItems(session), d -> d.isInitialized() && d.items.get(0).hasOriginalSize());
                await(() -> !DepositFixture.server.itemsOf(sent.getId()).isEmpty() && DepositFixture.server.itemsOf(sent.getId()).get(0).back != null);
                // A blank back must make the server record Failed and list EndorsementUsability
                // among the item's back images. An endorsed back records Passed and lists no such
                // entry, and the model's last endorsement result must agree.
                String usability = endorsement == null ? "Failed" : "Passed";
                assertEquals(usability, DepositFixture.server.itemsOf(sent.getId()).get(0).endorsement);
                awaitValue(model.getDepositItems(session), d -> d.items.get(0).getBackImages().contains("EndorsementUsability") == (endorsement == null));
                assertEquals(endorsement == null ? RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_FAILED
                        : RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_PASSED, model.endorsementTestResult);
                // Only for the blank back, the error screen opened for item 0 must list the
                // endorsement usability title.
                if (endorsement == null) {
                    ErrorActivity errors = Robolectric.buildActivity(ErrorActivity.class,
                            new Intent().putExtra("com.alvetec.deposit.selectedItemIndex", 0)).setup().get();
                    View list = errors.findViewById(R.id.rdc_error_recycler_view);
                    await(() -> BankFixture.texts(list).contains(errors.getString(R.string.EndorsementUsability_title)));
                }
            }
        } finally {
            // The static settings on the stub server and camera shadow outlive this test, so they
            // are reset even when an assertion fails, so that later tests are not affected.
            ocr.stop();
            DepositFixture.server.visionUrl = DepositFixture.server.apiKey = "";
            CheckCameraShadow.faceDown = false;
            CheckCameraShadow.endorsement = null;
            CheckCameraShadow.number = "1001";
        }
    }

    /**
     * With the camera permission denied, Take Photo starts the permission request instead of the
     * camera. Granting the permission and passing the granted result to the deposit fragment must
     * then start the camera with autoMode set.
     */
    @Test
    public void takingPhotosAsksForTheCameraAndThenOpensTheFrontInAutoMode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        openScreen("4005");
        await(() -> screen.findViewById(R.id.takePhotoButton) != null && screen.findViewById(R.id.takePhotoButton).isEnabled());
        screen.findViewById(R.id.takePhotoButton).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Fragment deposit = screen.getSupportFragmentManager().getFragments().stream().filter(DepositFragment.class::isInstance).findFirst().get();
        deposit.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("com.alvetec.deposit.autoMode", false));
    }

    /**
     * Camera mode 0 is the value the auto toggle stores in the last test. With it and the front
     * instruction turned off, no instruction screen starts and nothing is tapped, yet after 9000
     * ms of preview the captured image appears on its own.
     */
    @Test
    public void theFrontIsCapturedAutomaticallyAsABlackAndWhiteImage() throws Exception {
        openScreen("4002");
        screen.getSharedPreferences("RDCSettings", 0).edit().putInt("settings.deposit.cameraMode", 0)
                .putBoolean("settings.deposit.showFrontInstruction", false).commit();
        CameraActivity camera = takePhotos();
        assertNull(shadowOf(camera).peekNextStartedActivity());
        show(camera, 9000);
        awaitReview(camera);

        Bitmap review = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.resultImage)).getDrawable()).getBitmap();
        // Every 37th pixel along the middle row is sampled, and each must be pure black or pure
        // white, so the image shown has only two levels.
        for (int x = 0; x < review.getWidth(); x += 37) {
            int pixel = review.getPixel(x, review.getHeight() / 2);
            assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
        }
    }

    /**
     * Ticking do-not-show must store showFrontInstruction as false. The auto toggle stores camera
     * mode 0, and the flash button cycles, giving auto on its first click and on at its second.
     * After the camera is finished and opened again, half a second of preview starts no
     * instruction screen, and the toggle comes back checked.
     */
    @Test
    public void doNotShowAndTheModeAndFlashChoicesAreKept() throws Exception {
        openScreen("4003");
        CameraActivity camera = takePhotos();
        readInstructions(camera, true);
        SharedPreferences prefs = screen.getSharedPreferences("RDCSettings", 0);
        assertFalse(prefs.getBoolean("settings.deposit.showFrontInstruction", true));

        ((ToggleButton) camera.findViewById(R.id.autoModeToggle)).setChecked(true);
        assertEquals(0, prefs.getInt("settings.deposit.cameraMode", 1));
        camera.findViewById(R.id.flashButton).performClick();
        assertEquals(camera.getString(R.string.flashAuto), camera.findViewById(R.id.flashButton).getContentDescription());
        camera.findViewById(R.id.flashButton).performClick();
        assertEquals(camera.getString(R.string.flashOn), camera.findViewById(R.id.flashButton).getContentDescription());

        // The second camera is built from a fresh click, so the choices it shows can only come
        // from the stored settings.
        camera.finish();
        CameraActivity again = takePhotos();
        show(again, 500);
        assertNull(shadowOf(again).peekNextStartedActivity());
        assertTrue(((ToggleButton) again.findViewById(R.id.autoModeToggle)).isChecked());
    }
}
