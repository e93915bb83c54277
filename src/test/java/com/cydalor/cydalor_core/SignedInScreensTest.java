package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignedInScreensTest {
    @Before
    public void signIn() {
        SharedData app = (SharedData) RuntimeEnvironment.getApplication();
        app.setLoggedIn(true);
    }

    @Test
    public void settingsKeepThePortraitChoiceAndOpenTheDeleteScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.appSettingsLink).performClick();
        assertEquals(View.VISIBLE, ((ScrollView) settings.findViewById(R.id.appSettingsPage)).getVisibility());
        ((CheckBox) settings.findViewById(R.id.portraitCheckBox)).setChecked(true);
        ArrayList<View> save = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(save, settings.getString(R.string.save_label), View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        assertEquals("portrait", AppStorage.getScreenMode(settings));

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
        again.findViewById(R.id.deleteSavedLink).performClick();
        assertTrue(shadowOf(again).getNextStartedActivity().getComponent().getClassName().endsWith("DeleteSavedActivity"));
    }
}
