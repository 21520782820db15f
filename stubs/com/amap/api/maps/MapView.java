package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;

/**
 * Stand-in for the AMap map SDK's MapView (no map tiles here): a view holding one AMap. Lifecycle
 * under the names LocationActivity calls: a(Bundle) create, a() resume, b() pause, b(Bundle) save,
 * c() destroy; the camera is kept across a saved state. It paints a plain background, the map's
 * circles and the my-location dot round the camera at a fixed scale.
 */
public class MapView extends View {

    private static final String CAMERA = "amap.camera";
    private static final double METRES_PER_PIXEL = 20;

    private final AMap map;
    boolean resumed;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xE6));
        for (Circle circle : map.getCircles()) {
            float r = (float) (circle.getRadius() / METRES_PER_PIXEL);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), r, paint);
        }
        if (map.myLocation != null) {
            LatLng me = new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(x(me), y(me), 8, paint);
        }
    }

    private float x(LatLng p) {
        double metres = (p.b - map.camera.a.b) * 111320 * Math.cos(Math.toRadians(map.camera.a.a));
        return (float) (getWidth() / 2 + metres / METRES_PER_PIXEL);
    }

    private float y(LatLng p) {
        return (float) (getHeight() / 2 - (p.a - map.camera.a.a) * 110540 / METRES_PER_PIXEL);
    }
}
