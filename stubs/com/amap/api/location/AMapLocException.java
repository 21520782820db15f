package com.amap.api.location;

/**
 * Stand-in for the error object of AMap's location SDK (what AMapLocation.getAMapException() returns): only the
 * error code its callers read (0 = a good fix).
 */
public class AMapLocException {
    private final int errorCode;

    public AMapLocException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
