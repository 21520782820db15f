package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's CameraPosition: where the map camera looks (a = target) and its
 * bearing (d), as LocationActivity reads them.
 */
public class CameraPosition {

    public final LatLng a;
    public final float d;

    public CameraPosition(LatLng target, float bearing) {
        this.a = target;
        this.d = bearing;
    }
}
