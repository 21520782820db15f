package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Stand-in for the AMap map SDK's MapView (no map tiles here): a view holding one AMap, with the
 * lifecycle calls LocationActivity makes (onCreate, onResume, onPause, onSaveInstanceState,
 * onDestroy); the camera is kept across a saved state. Nothing is drawn (not a renderer).
 */
public class MapView extends View {

    private static final String CAMERA = "amap.camera";

    private final AMap map;
    boolean resumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA)) {
            double[] c = savedInstanceState.getDoubleArray(CAMERA);
            map.camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2]);
        }
    }

    public void onResume() {
        resumed = true;
        map.activateLocation();
    }

    public void onPause() {
        resumed = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        LatLng t = map.camera.target;
        outState.putDoubleArray(CAMERA, new double[] {t.latitude, t.longitude, map.camera.bearing});
    }

    public void onDestroy() {
        resumed = false;
        map.clear();
    }
}
