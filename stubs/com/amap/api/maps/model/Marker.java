package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's Marker: LocationActivity keeps one (never assigned) and would move
 * it with a(LatLng).
 */
public class Marker {

    private LatLng position;

    public void a(LatLng position) {
        this.position = position;
    }
}
