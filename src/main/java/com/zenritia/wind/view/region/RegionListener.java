/*
 * Callback that receives the name of the region the user picked.
 */
package com.zenritia.wind.view.region;

/**
 * 选中地区后的回调，参数是地区名。
 */
public interface RegionListener {
    void onRegionSelected(String region);
}
