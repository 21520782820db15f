package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Stand-in for the AMap map SDK's MapView (no map tiles here): a view holding one AMap. Lifecycle
 * under the names LocationActivity calls: a(Bundle) create, a() resume, b() pause, b(Bundle) save,
 * c() destroy; the camera is kept across a saved state. Nothing is drawn (not a renderer).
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

    /** create */
    public void a(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA)) {
            double[] c = savedInstanceState.getDoubleArray(CAMERA);
            map.camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2]);
        }
    }

    /** resume */
    public void a() {
        resumed = true;
        map.activateLocation();
    }

    /** pause */
    public void b() {
        resumed = false;
    }

    /** save state */
    public void b(Bundle outState) {
        LatLng t = map.camera.a;
        outState.putDoubleArray(CAMERA, new double[] {t.a, t.b, map.camera.d});
    }

    /** destroy */
    public void c() {
        resumed = false;
        map.c();
    }
}
