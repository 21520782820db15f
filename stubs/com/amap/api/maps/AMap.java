package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;

/**
 * Stand-in for the AMap map SDK's AMap (the map a MapView shows; not a renderer): it keeps its
 * camera, under the names LocationActivity calls.
 * With my-location on, it activates the LocationSource when its view resumes; with location type 1
 * (locate) the first fix moves the camera there. A camera move reports a(position) at once and
 * b(position) (settled) from the main looper, as a finished camera animation would.
 */
public class AMap {

    public interface OnCameraChangeListener {
        void a(CameraPosition position);

        void b(CameraPosition position);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0F);
    private OnCameraChangeListener cameraListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private int myLocationType;
    private boolean located;

    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (myLocationType == 1 && !located) {
                        located = true;
                        a(CameraUpdateFactory.a(new LatLng(location.getLatitude(), location.getLongitude())));
                    }
                }
            };

    AMap(MapView view) {
        this.view = view;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public UiSettings d() {
        return uiSettings;
    }

    /** my-location on/off */
    public void a(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled && view.resumed) {
            activateLocation();
        } else if (!enabled && locationSource != null) {
            locationSource.deactivate();
        }
    }

    /** my-location type (1: locate once and move the camera there) */
    public void a(int type) {
        myLocationType = type;
    }

    public CameraPosition a() {
        return camera;
    }

    /** my-location arrow angle (nothing is drawn here) */
    public void a(float angle) {
    }

    /** redraw */
    public void b() {
    }

    /** clear everything drawn on the map */
    public void c() {
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    /** move the camera */
    public void a(CameraUpdate update) {
        camera = new CameraPosition(update.target, camera.d);
        final CameraPosition settled = camera;
        if (cameraListener != null) {
            cameraListener.a(settled);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) {
                    cameraListener.b(settled);
                }
            }
        });
    }

    void activateLocation() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(myLocationListener);
        }
    }
}
