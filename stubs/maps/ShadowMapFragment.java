/*
 * Stand-in for Google Play services' map renderer: on a phone the Google Play services app draws
 * MapFragment's map and calls onMapReady, and no machine here has that app. This Robolectric shadow
 * of MapFragment hands getMapAsync's callback a real GoogleMap on a stand-in delegate that keeps what
 * the calls set: the markers (position, title) with their later positions, and the camera's target.
 * It draws and fetches nothing. CameraUpdateFactory and BitmapDescriptorFactory get stand-in
 * delegates too. src/test/resources/robolectric.properties registers it for the launcher and tests.
 */
package maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

@Implements(MapFragment.class)
public class ShadowMapFragment {

    /** A marker on the map. */
    public static class Pin {
        public LatLng position;
        public final String title;

        Pin(MarkerOptions options) {
            position = options.getPosition();
            title = options.getTitle();
        }
    }

    public final List<Pin> markers = new ArrayList<>();
    public LatLng target;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        // a camera update stands for the target it moves to; one that only zooms, for none
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (name, args) -> ObjectWrapper.wrap(targetOf(args[0]))));
        BitmapDescriptorFactory.zza(proxy(zze.class, (name, args) -> ObjectWrapper.wrap(name)));
        GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::mapCall));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private Object mapCall(String name, Object[] args) {
        switch (name) {
            case "addMarker":
                Pin pin = new Pin((MarkerOptions) args[0]);
                markers.add(pin);
                return proxy(zzt.class, (call, values) -> {
                    if (call.equals("setPosition"))
                        pin.position = (LatLng) values[0];
                    return null;
                });
            case "clear":
                markers.clear();
                return null;
            case "moveCamera":
            case "animateCamera":
                LatLng moved = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                if (moved != null)
                    target = moved;
                return null;
            case "getCameraPosition":
                return new CameraPosition(target, 0, 0, 0);
            case "getUiSettings":
                return proxy(IUiSettingsDelegate.class, (call, values) -> null);
            default:
                return null;
        }
    }

    private static LatLng targetOf(Object place) {
        if (place instanceof LatLngBounds)
            return ((LatLngBounds) place).getCenter();
        return place instanceof LatLng ? (LatLng) place : null;
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> answer.apply(method.getName(), args)));
    }
}
