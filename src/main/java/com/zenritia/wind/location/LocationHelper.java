/*
 * Starts location updates as soon as it is constructed, and keeps the latest successful address in
 * the public address field. The address stays null until a fix succeeds. stopLocation removes this
 * listener, destroys the client and clears the reference.
 */
package com.zenritia.wind.location;

import android.content.Context;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

/**
 * 获取位置信息: 创建即开始定位, 定位成功后 address 为当前地址 (之前为 null)
 */
public class LocationHelper implements AMapLocationListener {
    public String address; // 当前地址
    private LocationManagerProxy locationClient;

    public LocationHelper(Context context) {
        locationClient = LocationManagerProxy.getInstance(context);
        // Requests "lbs" updates at most every 60 × 1000 = 60000 ms and after 10 m of movement,
        // with this object as the listener.
        locationClient.requestLocationData("lbs", 60 * 1000L, 10.0F, this);
    }

    /**
     * 停止定位
     */
    public void stopLocation() {
        if (locationClient != null) {
            locationClient.removeUpdates(this);
            locationClient.destroy();
        }
        // The client reference is cleared, so a second stopLocation call does nothing.
        locationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // Error code 0 marks a successful fix; on a failed fix, address keeps its previous value.
        if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
            address = aLocation.getAddress();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }
}
