package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's CircleOptions: a circle's centre, radius (metres), stroke colour
 * a(int), fill colour b(int) and stroke width a(float), under the names LocationActivity calls.
 */
public class CircleOptions {

    LatLng center;
    double radius;
    int strokeColor;
    int fillColor;
    float strokeWidth;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions a(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public CircleOptions b(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions a(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
