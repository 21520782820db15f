/*
 * Common base for the app's screens: it removes the title bar unless noTitle is cleared, locks
 * portrait orientation, and sends runtime permission requests through PermissionUtils with request
 * code 111, running the stored success callback once the result arrives.
 */
package com.zenritia.wind.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.zenritia.wind.util.PermissionUtils;

public abstract class BaseActivity extends Activity {
    /**
     * Read in onCreate, so a subclass must change it before calling super.onCreate;
     * requestWindowFeature only works before setContentView, which subclasses call after super.
     */
    public     boolean                               noTitle = true;// 是否有标题(需要在onCreate前手动设置，默认为没有标题)
    /**
     * Kept between requestMorePermissions and onRequestPermissionsResult, since the grant result
     * comes back in a separate call; each new request replaces the earlier callback.
     */
    PermissionUtils.PermissionRequestSuccessCallBack callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (noTitle) {// 是否有标题
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏锁定
    }

    /**
     * 1、动态权限申请
     *
     * @param permissionName 要申请的权限名称
     * @param callback       请求成功之后调用函数
     */
    public void requestPermission(String permissionName, PermissionUtils.PermissionRequestSuccessCallBack callback) {
        // Wraps the single name in a one-element array so both entry points share the same request
        // code and callback handling.
        requestMorePermissions(new String[]{permissionName}, callback);
    }
    //2、动态申请多个权限
    public void requestMorePermissions(String[] permissionNames, 
			PermissionUtils.PermissionRequestSuccessCallBack callback) {
		this.callback = callback;//赋值权限请求成功回调
		PermissionUtils.checkMorePermissionMy(this,permissionNames,111,callback);
	}
	//3、申请结果回调
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// Results for other request codes are ignored here. When PermissionUtils judges the grants
    	// a success the stored callback runs; otherwise it shows its settings dialog for the
    	// requested permissions.
    	if(requestCode == 111){//权限请求结果，并已经处理了该回调
    		if(PermissionUtils.isPermissionRequestSuccess(grantResults)){//请求成功
    			if(callback !=null){
    				callback.onHasPermission();
    			}
    		}else{
    			PermissionUtils.showToAppSettingDialog(this,permissions);
    		}
    	}
    }}
