/*
 * Robolectric checks of the screens a signed-in member reaches from settings: the portrait choice
 * survives into a freshly built settings screen, the delete screen forgets only the device key
 * after its dialog is confirmed, and the sign-in account store reads the default account from
 * preferences. A method marked @Before marks the shared application as signed in before each test,
 * and each test then builds its activities from that state.
 */
package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import device.AndroidKeyStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import androidx.appcompat.widget.Toolbar;

import signin.SignInAccountStore;
import support.BankFixture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignedInScreensTest {
    @Before
    public void signIn() {
        // The application object is shared by every screen the test builds, so setting the flag
        // here is what each activity sees when it is created.
        SharedData app = (SharedData) RuntimeEnvironment.getApplication();
        app.setLoggedIn(true);
    }

    @Test
    public void settingsKeepThePortraitChoiceAndOpenTheDeleteScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Toolbar bar = settings.findViewById(R.id.toolbar);
        List<Integer> titleColors = new ArrayList<>();
        // Only toolbar children that are TextViews showing exactly the activity title are
        // collected, so the assertion below also fails if the title is drawn twice or not at all.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView && ((TextView) bar.getChildAt(i)).getText().toString().equals(settings.getTitle().toString())) {
                titleColors.add(((TextView) bar.getChildAt(i)).getCurrentTextColor());
            }
        }
        // Exactly one title view is expected, and it must be white.
        assertEquals(List.of(Color.WHITE), titleColors);
        settings.findViewById(R.id.appSettingsLink).performClick();
        assertEquals(View.VISIBLE, ((ScrollView) settings.findViewById(R.id.appSettingsPage)).getVisibility());
        ((CheckBox) settings.findViewById(R.id.portraitCheckBox)).setChecked(true);
        ArrayList<View> save = new ArrayList<>();
        // The save button has no id used here, so it is found by its label text; the first match
        // is clicked.
        settings.getWindow().getDecorView().findViewsWithText(save, settings.getString(R.string.save_label), View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        assertEquals("portrait", AppStorage.getScreenMode(settings));

        // A second, newly built settings screen must read the stored mode and request portrait,
        // which shows the choice outlived the first instance.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
        again.findViewById(R.id.deleteSavedLink).performClick();
        assertTrue(shadowOf(again).getNextStartedActivity().getComponent().getClassName().endsWith("DeleteSavedActivity"));
    }

    @Test
    public void deleteSavedForgetsTheDeviceAfterItsConfirmationAndKeepsTheUser() throws Exception {
        SharedData app = (SharedData) RuntimeEnvironment.getApplication();
        // The key store stub goes in before AppStorage.getOrCreateKey, so the key that the later
        // stored values rely on is made in the stub.
        AndroidKeyStoreStub.install();
        AppStorage.getOrCreateKey(app);
        app.setLoginId("alice");
        AppStorage.saveLoginId(app, "alice");
        AppStorage.setMfaKey(app, "device-key", "alice");
        AppStorage.accessLoginPass(app, "set", "alice-pass");
        AppStorage.accessPref(app, "set", "using_fingerprints", "yes");
        DeleteSavedActivity screen = Robolectric.buildActivity(DeleteSavedActivity.class).setup().get();
        // All texts of the screen are joined, so each button's label must appear quoted after
        // "Select '" somewhere in the instructions.
        String screenText = String.join(" ", BankFixture.texts(screen.getWindow().getDecorView()));
        for (int button : new int[] {R.id.removeUserButton, R.id.forgetDeviceButton, R.id.removePasswordButton, R.id.stopBiometricButton}) {
            assertTrue(screenText, screenText.contains("Select '" + ((TextView) screen.findViewById(button)).getText() + "'"));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.savedUserArea).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deviceArea).getVisibility());

        screen.findViewById(R.id.forgetDeviceButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click alone only opens the dialog, so the device key must still be stored at this
        // point.
        assertEquals("device-key", AppStorage.getMfaKey(app, "alice"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is drained after the positive click, so any work the dialog posted has
        // run before the key is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AppStorage.getMfaKey(app, "alice"));
        // Forgetting the device leaves the saved login id list holding its single entry.
        assertEquals(List.of("alice"), AppStorage.getSavedLoginIds(app));
    }

    @Test
    public void theSignInAccountStoreReadsTheStoredDefaultAccount() throws Exception {
        SharedData app = (SharedData) RuntimeEnvironment.getApplication();
        SignInAccountStore store = SignInAccountStore.getInstance(app);
        // With nothing written under the sign-in preferences yet, the store reports no default
        // account.
        assertEquals(null, store.getDefaultAccount());
        GoogleSignInAccount account = GoogleSignInAccount.zaa("id-7", null, "alice@example.org", "Alice", null, null, null, 4102444800L, "alice-7", new HashSet<>());
        // The account's zad() string is stored under "googleSignInAccount:" plus the id, and
        // "defaultGoogleSignInAccount" points at that id. The same store object that returned null
        // now returns the account, so its answer follows the preferences at the time of the call.
        app.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("defaultGoogleSignInAccount", "alice-7")
                .putString("googleSignInAccount:alice-7", account.zad()).commit();
        assertEquals("alice@example.org", store.getDefaultAccount().getEmail());
    }
}
