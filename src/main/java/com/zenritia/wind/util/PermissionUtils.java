/*
 * Runtime permission helpers. checkMorePermissionMy either calls back at once or starts the system
 * request. The activity's onRequestPermissionsResult then passes grantResults to
 * isPermissionRequestSuccess. If that is false, showToAppSettingDialog can send the user to this
 * app's settings page.
 */
package com.zenritia.wind.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 动态权限申请
 */
public class PermissionUtils {

    public interface PermissionRequestSuccessCallBack {
        void onHasPermission();
    }

    /**
     * 已有全部权限时直接回调, 否则申请没有的权限 (结果在 onRequestPermissionsResult)
     */
    public static void checkMorePermissionMy(Activity activity, String[] permissionNames, int requestCode,
            PermissionRequestSuccessCallBack callback) {
        // The loop checks every name without stopping early; one missing permission is enough to
        // request the whole array again.
        boolean granted = true;
        for (String name : permissionNames) {
            if (ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onHasPermission();
        } else {
            // The result arrives asynchronously in the activity's onRequestPermissionsResult with
            // this requestCode, and the callback is not called on this path.
            ActivityCompat.requestPermissions(activity, permissionNames, requestCode);
        }
    }

    public static boolean isPermissionRequestSuccess(int[] grantResults) {
        // An empty results array, which Android delivers when the request is interrupted, counts
        // as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 权限被拒绝: 提示去应用设置里打开
     */
    public static void showToAppSettingDialog(final Activity activity, String[] permissionNames) {
        new AlertDialog.Builder(activity)
                .setTitle("需要权限")
                .setMessage("请在设置中打开所需权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system details page for this app's own package, where the user
                        // can turn permissions on.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
