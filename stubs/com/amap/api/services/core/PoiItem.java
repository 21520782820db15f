package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's PoiItem: one place from the POI search stand-in's data file.
 * toString() is its name; getCityName() + getAdName() + getSnippet() make its address line (city,
 * district, street); getLatLonPoint() is where it is.
 */
public class PoiItem {

    private final String title;
    private final String city;
    private final String district;
    private final String street;
    private final LatLonPoint point;

    public PoiItem(String title, String city, String district, String street, LatLonPoint point) {
        this.title = title;
        this.city = city;
        this.district = district;
        this.street = street;
        this.point = point;
    }

    public String getCityName() {
        return city;
    }

    public String getAdName() {
        return district;
    }

    public String getSnippet() {
        return street;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    @Override
    public String toString() {
        return title;
    }
}
