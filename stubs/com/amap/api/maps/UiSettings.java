package com.amap.api.maps;

/**
 * Stand-in for the AMap map SDK's UiSettings (AMap.d()): the two on-map control switches
 * LocationActivity turns on, a(boolean) and b(boolean). No controls are drawn here.
 */
public class UiSettings {

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }
}
