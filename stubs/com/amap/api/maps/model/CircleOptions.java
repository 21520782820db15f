package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's CircleOptions: the builder LocationActivity fills (centre, radius,
 * stroke colour, fill colour, stroke width) and hands to AMap.addCircle. Nothing is drawn here, so it
 * keeps none of them.
 */
public class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int strokeColor) {
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        return this;
    }
}
