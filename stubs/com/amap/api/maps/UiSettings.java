package com.amap.api.maps;

/**
 * Stand-in for the AMap map SDK's UiSettings (AMap.getUiSettings()): the two on-map control
 * switches LocationActivity turns on, the my-location button and the scale. No controls are drawn
 * here.
 */
public class UiSettings {

    public void setScaleControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
