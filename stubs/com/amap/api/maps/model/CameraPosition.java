package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's CameraPosition: where the map camera looks (target) and its
 * bearing, as LocationActivity reads them.
 */
public class CameraPosition {

    public final LatLng target;
    public final float bearing;

    public CameraPosition(LatLng target, float bearing) {
        this.target = target;
        this.bearing = bearing;
    }
}
