package com.amap.api.location;

import android.location.LocationListener;

/**
 * Stand-in for AMap's location SDK listener (com.amap.api.location.AMapLocationListener): an
 * android.location.LocationListener that also takes AMap fixes.
 */
public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
