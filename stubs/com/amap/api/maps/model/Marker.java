package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's Marker: LocationActivity keeps one (never assigned) and would move
 * it with setPosition(LatLng). Nothing is drawn here, so it keeps no position.
 */
public class Marker {

    public void setPosition(LatLng position) {
    }
}
