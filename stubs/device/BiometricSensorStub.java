/*
 * STAND-IN for the device's biometric sensor under Robolectric: a secure lock screen, a sensor
 * that can authenticate, the permission to use it, and a finger on the sensor (touch()) that
 * answers the prompt on screen. The start and the tests install it; the app knows nothing of it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public final class BiometricSensorStub {
    public static void install(Application app) {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT);
    }

    /** An enrolled finger on the sensor: the prompt on screen succeeds. */
    public static void touch() {
        // Succeeds for the current prompt with no finger check, whereas a real sensor may reject a
        // touch.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }
}
