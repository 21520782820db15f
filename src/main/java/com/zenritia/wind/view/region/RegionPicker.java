/*
 * Holds six fixed city names in a single, lazily created instance. show opens a list dialog of
 * these names and hands the tapped name to the listener.
 */
package com.zenritia.wind.view.region;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 地区选择对话框（单例），选中的城市名交给 RegionListener。
 */
public class RegionPicker {

    private static RegionPicker instance;

    private String[] regions = new String[]{"苏州", "无锡", "常州", "南京", "上海", "杭州"};

    public static RegionPicker getInstance() {
        if (instance == null) {
            instance = new RegionPicker();
        }
        return instance;
    }

    public void show(Activity activity, final RegionListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("选择地区")
                .setItems(regions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index in regions, so the listener gets the
                        // same text the row shows.
                        listener.onRegionSelected(regions[which]);
                    }
                })
                .show();
    }
}
