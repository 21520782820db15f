package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's PoiItem: one place from the POI search stand-in's data file.
 * toString() is its name; b() + a() + d() make its address line (city, district, street);
 * e() is where it is.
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

    public String b() {
        return city;
    }

    public String a() {
        return district;
    }

    public String d() {
        return street;
    }

    public LatLonPoint e() {
        return point;
    }

    @Override
    public String toString() {
        return title;
    }
}
