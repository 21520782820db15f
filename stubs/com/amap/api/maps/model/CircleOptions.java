package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's CircleOptions: the builder LocationActivity fills (centre, radius,
 * stroke colour a(int), fill colour b(int), stroke width a(float)) and hands to AMap.addCircle. Nothing
 * is drawn here, so it keeps none of them.
 */
public class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions a(int strokeColor) {
        return this;
    }

    public CircleOptions b(int fillColor) {
        return this;
    }

    public CircleOptions a(float strokeWidth) {
        return this;
    }
}
