package com.zenritia.wind.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.elyb2018.aleka.R;

/**
 * 主界面: LoginActivity 登录后带 "user" (User) 和 "isTeacher" 打开; 各页面 Fragment 从本界面的 intent 读 "user".
 */
public class MainActivity extends FragmentActivity {
    public static MainActivity instance; // 注销时由设置界面关闭

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
