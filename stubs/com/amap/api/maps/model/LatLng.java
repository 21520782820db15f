package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's LatLng (a point on the map): the members LocationActivity uses,
 * fields a = latitude, b = longitude.
 */
public class LatLng {

    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }
}
