/*
 * STAND-IN for Google Play services and the map under Robolectric: Play services count as
 * available, and the map fragment hands out a GoogleMap (the library's real class) over an
 * in-memory map that records the markers placed on it and the camera moves. Registered by the
 * start and the tests (shadows in robolectric.properties, with the com.google.android.gms packages instrumented);
 * the app's code knows nothing of it.
 */
package device;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class MapServicesStub {
    /** The markers on the map, in the order they were placed. */
    public static final List<MarkerOptions> markers = new ArrayList<>();
    /** How many times the camera was moved or animated. */
    public static int cameraMoves;

    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        /**
         * Gives the same fixed result for any context, unlike the library, which checks the Play
         * services installed on the device and can report them missing, disabled or out of date.
         */
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        /** The in-memory map has no tiles: a plain sea-coloured area stands for it. */
        @Implementation
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View map = new View(inflater.getContext());
            map.setBackgroundColor(Color.rgb(170, 211, 223));
            return map;
        }

        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(proxy(IGoogleMapDelegate.class))));
        }
    }

    /** An in-memory implementation of a map interface: records markers and camera moves. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            switch (method.getName()) {
                case "addMarker":
                    markers.add((MarkerOptions) args[0]);
                    return proxy(zzah.class);
                case "clear":
                    markers.clear();
                    return null;
                case "moveCamera":
                case "animateCamera":
                    cameraMoves++;
                    return null;
                // The position is fixed at (0, 0), zoom 10, whatever moveCamera or animateCamera
                // did, unlike a real map, whose camera position follows those moves.
                case "getCameraPosition":
                    return CameraPosition.fromLatLngZoom(new LatLng(0, 0), 10f);
                case "getMinZoomLevel":
                    return 2f;
                case "getMaxZoomLevel":
                    return 21f;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                default:
                    if (method.getName().startsWith("new")) {
                        return ObjectWrapper.wrap(args[0]);
                    }
                    Class<?> returns = method.getReturnType();
                    if (returns == boolean.class) return false;
                    if (returns == float.class) return 0f;
                    if (returns == int.class) return 0;
                    if (returns == double.class) return 0d;
                    if (returns == long.class) return 0L;
                    return null;
            }
        });
    }
}
