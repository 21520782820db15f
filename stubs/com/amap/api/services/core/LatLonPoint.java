package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's LatLonPoint: a point given as (latitude, longitude);
 * b() returns the latitude and a() the longitude, as LocationActivity reads them.
 */
public class LatLonPoint {

    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double a() {
        return longitude;
    }

    public double b() {
        return latitude;
    }
}
