package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AMap's location client (com.amap.api.location.LocationManagerProxy). The real one
 * locates the device through its radios and AMap's server; neither exists here. This one hands its
 * listeners a fix taken from settings, on the main thread, at once and then every minTime while they
 * stay registered:
 *   -Damap.latitude=31.2989 -Damap.longitude=120.5853 -Damap.address=江苏省苏州市姑苏区人民路
 * (system properties, read at each fix; these are the defaults), -Damap.errorCode=N for a failed fix.
 * Members its callers (LocationHelper, LocationActivity) use: getInstance(Context),
 * requestLocationData(provider, minTime, minDistance, listener), removeUpdates(listener),
 * destroy() (stops every update).
 */
public class LocationManagerProxy {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Runnable> updates = new HashMap<>();

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    public void requestLocationData(String provider, final long minTime, float minDistance, final AMapLocationListener listener) {
        removeUpdates(listener);
        Runnable update = new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(fix());
                handler.postDelayed(this, minTime);
            }
        };
        updates.put(listener, update);
        handler.post(update);
    }

    public void removeUpdates(AMapLocationListener listener) {
        Runnable update = updates.remove(listener);
        if (update != null) {
            handler.removeCallbacks(update);
        }
    }

    public void destroy() {
        for (Runnable update : updates.values()) {
            handler.removeCallbacks(update);
        }
        updates.clear();
    }

    private static AMapLocation fix() {
        return new AMapLocation("lbs",
                Double.parseDouble(System.getProperty("amap.latitude", "31.2989")),
                Double.parseDouble(System.getProperty("amap.longitude", "120.5853")),
                System.getProperty("amap.address", "江苏省苏州市姑苏区人民路"),
                Integer.parseInt(System.getProperty("amap.errorCode", "0")));
    }
}
