/*
 * Shows branch locations from the app feed as map markers, and handles the map-services and
 * location-permission checks around that map. onCreate styles the toolbar and checks map services.
 * If both location permissions are held it loads the map fragment; otherwise it asks for them, and
 * onRequestPermissionsResult loads the map once every requested permission is granted.
 * initMapFragment requests the map asynchronously, so onMapReady runs later and does all marker
 * building, camera fitting and zoom capping. noticeDialog is shared by the error and legal-notice
 * dialogs and is dismissed in onPause.
 */
package com.cydalor.cydalor_core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements OnMapReadyCallback so it can pass itself to getMapAsync; the map object exists only
 * from onMapReady onward, and mapController stays null before that.
 */
public class LocationsActivity extends AppCompatActivity
        implements OnMapReadyCallback {
    Context context;
    private GoogleMap mapController = null;
    /**
     * Raw list that receives the LatLng of each marker added in onMapReady, in feed order.
     */
    private ArrayList branchLatLngs = new ArrayList();
    /**
     * Holds the most recently shown notice dialog, either the map-services error or the legal
     * notices, so onPause can dismiss it; a newer dialog replaces the reference.
     */
    AlertDialog noticeDialog = null;
    
    public LocationsActivity() {

    }

    /**
     * Looks up the map fragment by R.id.map and registers this activity for the asynchronous map
     * callback. It is called from onCreate when both permissions are already granted, and from
     * onRequestPermissionsResult once all requested ones are granted. If the layout has no such
     * fragment, only a toast is shown and onMapReady never runs.
     */
    public void initMapFragment() {
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null)
            mapFragment.getMapAsync(this);
        else {
            Toast.makeText(this, "Trouble loading map",
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Clears existing markers, installs the directions handler and adds one marker per usable
     * branch entry. Then, only if a location permission is held, it enables the my-location layer
     * and fits the camera to all markers. Any exception, including a malformed coordinate, ends
     * the whole setup with a single error toast.
     */
    @Override
    public void onMapReady(GoogleMap pMap) {
        try {
            this.mapController = pMap;
            if (this.mapController != null) {
                this.mapController.clear();

                this.mapController.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker m) {
                        LatLng latLng = m.getPosition();
                        // Builds a navigation URI from the tapped marker's coordinates; for
                        // example, a marker at 40.5, -80.25 yields
                        // google.navigation:q=40.5,-80.25.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latLng.latitude + "," + latLng.longitude));
                        // Starts the target app in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // a device may have no app for the navigation link
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(LocationsActivity.this, "No app can show directions", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Accumulates every marker position so the camera can later be fitted around all
                // of them.
                LatLngBounds.Builder builder =
                        new LatLngBounds.Builder();

                SharedData app = (SharedData)
                        getApplication();
                // Each matching branch element becomes at most one marker; a null node list leads
                // to the toast below instead of the loop.
                NodeList locationList = app.getXPathNodes(app.getAppFeedDocument(),
                        "/appfeed/locations/branch");
                if (locationList != null) {
                    for (int i = 0; i
                            < locationList.getLength(); i++) {
                        Node parentNode =
                                locationList.item(i);
                        NodeList kids =
                                parentNode.getChildNodes();
                        // Fields default to empty strings so a missing child element shows up in
                        // the length checks below; a repeated child overwrites the earlier value
                        // unless the scan has already stopped.
                        String name = "";
                        String address1 = "";
                        String city = "";
                        String state = "";
                        String zip = "";
                        String latitude = "";
                        String longitude = "";
                        for (int ii = 0;
                             ii < kids.getLength(); ii++) {
                            Node node =
                                    kids.item(ii);
                            String nodeName =
                                    node.getNodeName();
                            if (nodeName.equals("name")) {
                                name =
                                        UiUtils.getNodeText(node);
                            } else if (nodeName.equals(
                                    "address1")) {
                                address1 =
                                        UiUtils.getNodeText(node);
                            } else if (nodeName.equals("city")) {
                                city = UiUtils.getNodeText(node);
                            } else if (nodeName.equals("state")) {
                                state = UiUtils.getNodeText(node);
                            } else if (nodeName.equals("zip")) {
                                zip = UiUtils.getNodeText(node);
                            } else if (nodeName.equals(
                                    "latitude")) {
                                latitude =
                                        UiUtils.getNodeText(node);
                            } else if (nodeName.equals(
                                    "longitude")) {
                                longitude =
                                        UiUtils.getNodeText(node);
                            }

                            // Stops scanning children once all seven fields hold text, so any
                            // further children, including repeats, are ignored.
                            if (name.length() > 0
                                    && address1.length() > 0
                                    && city.length() > 0
                                    && state.length() > 0
                                    && zip.length() > 0
                                    && latitude.length() > 0
                                    && longitude.length() > 0) {
                                break;
                            }
                        }
                        // Only name and both coordinates are required for a marker, so missing
                        // address parts still give a snippet; for example, an empty address1
                        // produces ", Springfield IL 62701".
                        if (name.length() > 0
                                && latitude.length() > 0
                                && longitude.length() > 0) {
                            // Double.valueOf throws NumberFormatException on text such as "40.5N".
                            // The outer catch turns that into the generic error toast, leaving
                            // markers already added and skipping the camera fit.
                            double latVal =
                                    Double.valueOf(latitude).doubleValue();
                            double lngVal =
                                    Double.valueOf(
                                            longitude).doubleValue();
                            String addr = address1 + ", " +
                                    city + " " + state + " "
                                    + zip;
                            LatLng pos =
                                    new LatLng(latVal, lngVal);
                            this.mapController.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title(name)
                                    .snippet(addr));
                            builder.include(pos);

                            this.branchLatLngs.add(pos);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            "No branch locations found.",
                            Toast.LENGTH_LONG).show();
                }

                // With neither location permission the method returns here, so markers stay on the
                // map but the my-location layer is off and the camera is never moved to fit them;
                // either permission alone is enough to continue.
                if (ContextCompat
                        .checkSelfPermission(this,
                                "android.permission.ACCESS_FINE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED
                        && ContextCompat
                        .checkSelfPermission(this,
                                "android.permission.ACCESS_COARSE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }

                // Needs one of the location permissions, which the check above guarantees; without
                // one the map throws a SecurityException.
                this.mapController.setMyLocationEnabled(true);

                LocationManager locationManager =
                        (LocationManager) getSystemService(
                                Context.LOCATION_SERVICE);

                // Tries the map's own fix first, then the last known fix from the best
                // fine-accuracy provider, then from the best coarse one; getBestProvider with
                // false also considers disabled providers and may return null, which skips that
                // lookup.
                Location location =
                        this.mapController.getMyLocation();
                if (location == null) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(
                            Criteria.ACCURACY_FINE);
                    String bestProvider =
                            locationManager.getBestProvider(
                                    criteria, false);
                    if (bestProvider != null) {
                        location =
                                locationManager.getLastKnownLocation(
                                        bestProvider);
                    }
                    if (location == null) {
                        criteria = new Criteria();
                        criteria.setAccuracy(
                                Criteria.ACCURACY_COARSE);
                        bestProvider =
                                locationManager.getBestProvider(
                                        criteria, false);
                        if (bestProvider != null) {
                            location =
                                    locationManager.getLastKnownLocation(
                                            bestProvider);
                        }
                        if (location == null) {
                            locationManager.getLastKnownLocation(
                                    LocationManager.PASSIVE_PROVIDER);
                        }
                    }
                }

                // Screen size in pixels is passed to newLatLngBounds so the bounds can be fitted
                // even before the map view has been laid out.
                Display dpy =
                        this.getWindowManager()
                                .getDefaultDisplay();
                android.graphics.Point dpy_sz = new
                        android.graphics.Point();
                this.getScreenSize(dpy, dpy_sz);
                int width = dpy_sz.x;
                int height = dpy_sz.y;

                // build throws IllegalStateException when no position was included, for example
                // when no branch had a name and coordinates, and that lands in the outer catch.
                LatLngBounds bounds = builder.build();
                // Fits all markers inside a screen-sized area with 200 pixels of padding on each
                // side.
                final CameraUpdate cu =
                        CameraUpdateFactory.newLatLngBounds(bounds, width, height, 200);

                // Caps the initial fit at zoom 13: while the camera is above 13 it animates back
                // to 13 around the same target, and the first change at or below 13 removes the
                // listener, so later user zooming is not limited. Example: a single branch gives
                // one-point bounds, the fit zooms far in, the listener animates to 13, and the
                // change ending at 13 unregisters it. The animation is skipped when the map's
                // minimum zoom is 13 or higher.
                this.mapController.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cp) {
                        if (cp.zoom > 13) {
                            if (mapController.getMinZoomLevel() < 13) {
                                CameraPosition zoom =
                                        new CameraPosition.Builder()
                                                .target(cp.target)
                                                .zoom(13f)
                                                .build();
                                mapController.animateCamera(
                                        CameraUpdateFactory.newCameraPosition(zoom));
                            }
                        } else {
                            mapController.setOnCameraChangeListener(null);
                        }
                    }
                });

                // Applied after the listener is installed so the resulting camera change reaches
                // it.
                this.mapController.moveCamera(cu);
            } else {
                Toast.makeText(this,
                        "Trouble loading map",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this,
                    "Unexpected error loading map",
                    Toast.LENGTH_LONG).show();
        }
    }

    // Falls back to the deprecated width/height getters when getSize cannot be called.
    @SuppressWarnings("deprecation")
    void getScreenSize(Display d, Point dpy_sz) {
        // getSize is looked up by reflection and writes into dpy_sz in place; the caller reads x
        // and y only after this returns.
        try {
            java.lang.reflect.Method mGetSize =
                    Display.class.getMethod(
                            "getSize",
                            Class.forName("android.graphics.Point"));
            mGetSize.invoke(d, dpy_sz);
        } catch (Exception ex) {
            dpy_sz.x = d.getWidth();
            dpy_sz.y = d.getHeight();
        }
    }

    @Override
    protected void onCreate(Bundle pBundle) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use the no-action-bar style that lets the layout's Toolbar serve as the action bar.
        this.setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(pBundle);
        this.setContentView(R.layout.activity_locations);

        try {
            this.context = this;

            ImageView logoView = (ImageView)
                    this.findViewById(R.id.toolbar_logo);
            logoView.setVisibility(View.VISIBLE);

            Toolbar tb =
                    (Toolbar) this.findViewById(R.id.toolbar);
            if (tb != null) {
                this.setSupportActionBar(tb);
                tb.setTitle("");
            }

            // getSupportActionBar depends on the toolbar set above; a missing toolbar or logo view
            // throws somewhere in this block and is reported by the catch as a single toast.
            ActionBar ab = this.getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            TextView locHeaderView = (TextView)
                    findViewById(R.id.toolbar_title);
            locHeaderView.setVisibility(View.GONE);
            Resources resources = getResources();
            tb.setBackgroundColor(resources.getColor(
                    R.color.toolbar_background));
            @ColorInt int resColorInt = resources.getColor(
                    R.color.toolbar_foreground);
            // The up-arrow drawable exists because home-as-up was enabled above, and it is tinted
            // here with the toolbar foreground colour.
            Drawable arrow = tb.getNavigationIcon();
            arrow.setColorFilter(resColorInt,
                    PorterDuff.Mode.SRC_ATOP);

            SharedData app = (SharedData)
                    getApplication();

            // Zero is the success code; any other result shows the error dialog below instead of
            // loading the map.
            int isAvailable =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
            if (isAvailable == 0) {
                int perm1 = ContextCompat.checkSelfPermission(
                        app,
                        "android.permission.ACCESS_FINE_LOCATION");
                int perm2 = ContextCompat.checkSelfPermission(
                        app,
                        "android.permission.ACCESS_COARSE_LOCATION");

                // Both fine and coarse must be granted to load the map immediately, although
                // onMapReady itself continues with either one.
                if (perm1 == PackageManager.PERMISSION_GRANTED
                        && perm2 ==
                        PackageManager.PERMISSION_GRANTED) {
                    this.initMapFragment();
                }
                else {
                    // A rationale is shown when the system reports that either permission was
                    // declined earlier without "don't ask again"; otherwise the request is made
                    // straight away.
                    boolean result1 =
                            ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            "android.permission" +
                                                    ".ACCESS_FINE_LOCATION");
                    boolean result2 =
                            ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            "android.permission" +
                                                    ".ACCESS_COARSE_LOCATION");

                    if (result1 || result2) {
                        // The indefinite snackbar stays until the user taps OK, which then sends
                        // the same request with code 123 that onRequestPermissionsResult handles.
                        final Snackbar sb =
                                Snackbar.make(
                                        this.findViewById(
                                                R.id.mainLayout),
                                        this.getResources()
                                                .getString(
                                                        R.string.location_permission_rationale),
                                        Snackbar.LENGTH_INDEFINITE);
                        sb.setAction(android.R.string.ok,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            View view) {
                                        ActivityCompat
                                                .requestPermissions(LocationsActivity
                                                                .this,
                                                        new String[]{
                                                                "android.permission" +
                                                                        ".ACCESS_FINE_LOCATION",
                                                                "android.permission" +
                                                                        ".ACCESS_COARSE_LOCATION"
                                                        },
                                                        123);
                                    }
                                });
                        // Enlarges the snackbar text and allows up to eight lines so a long
                        // rationale string is not truncated.
                        TextView tv = (TextView)
                                sb.getView()
                                        .findViewById(com.google.android.material.R.id.snackbar_text);
                        tv.setMaxLines(8);
                        tv.setTextSize(18);
                        sb.show();
                    }
                    else {
                        ActivityCompat
                                .requestPermissions(this,
                                        new String[]{
                                                "android.permission" +
                                                        ".ACCESS_FINE_LOCATION",
                                                "android.permission" +
                                                        ".ACCESS_COARSE_LOCATION"
                                        },
                                        123);
                    }
                }
            }
            else {
                // Each listed non-zero code selects a fixed message, and any other code gets the
                // "Reason unknown" text; the map is never requested on this path.
                String errMsg = null;

                if (isAvailable == 1) {
                    errMsg = "Map Services not available.  "
                            + "Need to sign up for Google "
                            + "Play or update Google Maps.";
                }
                else if (isAvailable == 2) {
                    errMsg = "Map Services not available.  "
                            + "Need to update Google Play "
                            + "or Google Maps.";
                }
                else if (isAvailable == 3) {
                    errMsg = "Map Services not available.  "
                            + "Google Play has been "
                            + "updated.";
                }
                else if (isAvailable == 9) {
                    errMsg = "Map Services not available.  "
                            + "Invalid Google Play.";
                }
                else {
                    errMsg = "Map Services not available.  "
                            + "Reason unknown.";
                }

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle("Error Notice");
                builder.setMessage(errMsg);
                builder.setNeutralButton(
                        getResources().getString(
                                R.string.ok_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                // Kept in noticeDialog so onPause dismisses it.
                this.noticeDialog = builder.show();
            }
        }
        catch (Exception ex) {
            Toast.makeText(this,
                    "Unexpected error showing locations",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true so the menu is displayed; no items are inflated here, so entries come only from
     * the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        super.onCreateOptionsMenu(pMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The legal notice always shows the fixed fallback text; no license text is read here.
        if (id == R.id.legalNotices) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setTitle("Legal Notices");

            String txt =
                    "Unable to read license info.";

            builder.setMessage(txt);
            builder.setIcon(R.drawable.legal_icon);
            builder.setNeutralButton(
                    getResources().getString(
                            R.string.ok_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            // Stored in the shared field so onPause dismisses it, replacing any earlier
            // error-dialog reference.
            noticeDialog = builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.noticeDialog != null) {
            this.noticeDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int pCode,
                                           String[] pPerms, int[] pGrantResults) {
        // Only request code 123, used by both permission requests in onCreate, is handled; other
        // codes are ignored.
        switch (pCode) {
            case 123:
                int numAccepted = 0;

                // Counts granted permissions. A denial for which
                // shouldShowRequestPermissionRationale is false stops the loop early, which only
                // lowers the count. Example: fine denied and coarse granted gives 1 of 2, so the
                // denied snackbar appears; two grants give 2 of 2 and load the map; empty arrays
                // give 0 of 0 and also load the map.
                for (int ii = 0; ii < pPerms.length; ii++) {
                    String perm = pPerms[ii];
                    if (pGrantResults[ii] ==
                            PackageManager.PERMISSION_DENIED) {
                        boolean result =
                                ActivityCompat
                                        .shouldShowRequestPermissionRationale(this, perm);
                        if (!result) {
                            break;
                        }
                    }
                    else {
                        numAccepted++;
                    }
                }

                if (numAccepted != pGrantResults.length) {
                    final Snackbar sb =
                            Snackbar.make(
                                    this.findViewById(
                                            R.id.mainLayout),
                                    this.getResources()
                                            .getString(
                                                    R.string.location_permission_denied),
                                    Snackbar.LENGTH_INDEFINITE);
                    // The OK action does no work of its own; tapping it only dismisses the
                    // indefinite snackbar.
                    sb.setAction(android.R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                    TextView tv = (TextView)
                            sb.getView()
                                    .findViewById(com.google.android.material.R.id.snackbar_text);
                    tv.setMaxLines(8);
                    tv.setTextSize(18);
                    sb.show();
                }
                else {
                    this.initMapFragment();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int perm1 =
                ContextCompat.checkSelfPermission(this,
                        "android.permission.ACCESS_FINE_LOCATION");

        if (perm1 != PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(this,
                    "android.permission.ACCESS_COARSE_LOCATION");
        }
    }
}
