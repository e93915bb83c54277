/*
 * Robolectric tests for the branch-locations map. The first test follows the login screen's first
 * extras-bar link into LocationsActivity with location permission already granted. It checks that
 * the feed's branches appear as markers on the stubbed map and that the camera moved. The second
 * test opens the map with no permission, checks that location access is requested, and checks that
 * the denial text is shown. MapServicesStub keeps its markers in a static list, so the list is
 * cleared before it is counted.
 */
package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.BankFixture.await;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;

import device.MapServicesStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import support.BankFixture;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationsJobTest {
    @Test
    public void theFeedsBranchesAreMarkersOnTheMap() throws Exception {
        BankFixture.start();
        // Permission is granted before the login screen opens, so the map skips its own request
        // and goes straight to placing markers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The static marker list outlives a single test, so leftovers would break the exact count
        // of two awaited below.
        MapServicesStub.markers.clear();
        LoginActivity login = BankFixture.openLogin();
        ((ViewGroup) login.findViewById(R.id.extras_bar)).getChildAt(0).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(LocationsActivity.class.getName(), intent.getComponent().getClassName());

        LocationsActivity locations = Robolectric.buildActivity(LocationsActivity.class, intent).setup().get();
        await(() -> MapServicesStub.markers.size() == 2);
        // No error text mentioning the play services library may appear, so the map rendered
        // instead of showing a fallback message.
        assertFalse(BankFixture.texts(locations.getWindow().getDecorView()).toString().contains("Google Play services"));
        assertEquals("Main Office", MapServicesStub.markers.get(0).getTitle());
        assertEquals("100 Main Street, Springfield IL 62701", MapServicesStub.markers.get(0).getSnippet());
        assertTrue(MapServicesStub.cameraMoves > 0);
    }

    @Test
    public void withoutLocationPermissionTheMapAsksAndSaysWhenItIsDenied() throws Exception {
        BankFixture.start();
        // With no permission granted in this test, building the activity makes it record a
        // permission request on its shadow.
        LocationsActivity locations = Robolectric.buildActivity(LocationsActivity.class).setup().get();
        String[] asked = shadowOf(locations).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Both entries are -1, which is PackageManager.PERMISSION_DENIED, matching the two
        // requested permissions.
        locations.onRequestPermissionsResult(123, asked, new int[] { -1, -1 });
        // Lets posted main-looper work run so the denial message is on screen before the view
        // texts are collected.
        BankFixture.idle();
        assertTrue(BankFixture.texts(locations.getWindow().getDecorView()).contains(locations.getString(R.string.location_permission_denied)));
    }
}
