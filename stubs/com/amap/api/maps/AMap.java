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
 * camera, with the members LocationActivity calls.
 * With my-location on, it activates the LocationSource when its view resumes; with location type
 * LOCATION_TYPE_LOCATE the first fix moves the camera there. moveCamera reports onCameraChange at
 * once and onCameraChangeFinish (settled) from the main looper, as a finished camera move would.
 */
public class AMap {

    /** my-location type: locate once and move the camera there */
    public static final int LOCATION_TYPE_LOCATE = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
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
                    if (myLocationType == LOCATION_TYPE_LOCATE && !located) {
                        located = true;
                        moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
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

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled && view.resumed) {
            activateLocation();
        } else if (!enabled && locationSource != null) {
            locationSource.deactivate();
        }
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** my-location arrow angle (nothing is drawn here) */
    public void setMyLocationRotateAngle(float angle) {
    }

    /** redraw */
    public void invalidate() {
    }

    /** clear everything drawn on the map */
    public void clear() {
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, camera.bearing);
        final CameraPosition settled = camera;
        if (cameraListener != null) {
            cameraListener.onCameraChange(settled);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) {
                    cameraListener.onCameraChangeFinish(settled);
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
