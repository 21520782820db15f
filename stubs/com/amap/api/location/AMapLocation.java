package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap's location SDK (com.amap.api.location.AMapLocation): a location fix with its
 * address. The SDK needs the device's radios and AMap's server; this copy only carries what
 * LocationManagerProxy (stand-in) fills in. Members as its callers (LocationHelper, LocationActivity)
 * call them: getLatitude()/getLongitude() from Location, getAMapException() (the fix's error),
 * getAddress().
 */
public class AMapLocation extends Location {
    private final AMapLocException error;
    private final String address;

    public AMapLocation(String provider, double latitude, double longitude, String address, int errorCode) {
        super(provider);
        setLatitude(latitude);
        setLongitude(longitude);
        setTime(System.currentTimeMillis());
        this.address = address;
        this.error = new AMapLocException(errorCode);
    }

    /** the fix's error; error code 0 = a good fix */
    public AMapLocException getAMapException() {
        return error;
    }

    public String getAddress() {
        return address;
    }
}
