package com.amap.api.maps;

import android.location.Location;

/**
 * Stand-in for the AMap map SDK's LocationSource: what feeds the map its own position. The map
 * activates it when my-location is on and the view resumes, and gets the fixes through its
 * OnLocationChangedListener.
 */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
