/*
 * Shows the user's orders in four swipeable tabs backed by a ViewPager and a TabLayout. Local
 * broadcasts on the two dialog actions are turned by the receivers into handler messages 1 (show)
 * and 2 (dismiss) for the shared loading dialog. A finish broadcast, or a child screen returning
 * 300 for request 100, makes this screen return 300 and close, which passes the signal on to its
 * own opener.
 */
package com.zenritia.wind.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.elyb2018.aleka.R;
import com.zenritia.wind.adapter.NewsPagerAdapter;
import com.zenritia.wind.entity.News_type;
import com.zenritia.wind.fragment.order.AllOrderFragment;
import com.zenritia.wind.fragment.order.NeedCommentOrderFragment;
import com.zenritia.wind.fragment.order.NeedPayOrderFragment;
import com.zenritia.wind.fragment.order.NeedUseOrderFragment;
import com.zenritia.wind.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单：全部、待付款、待使用、待评价四个标签页
 */
public class MyOrderActivity extends FragmentActivity {

    /**
     * Public and static, so it is shared by every instance, and onCreate resets it to 1 each time.
     */
    public static int showIndex = 1;
    LinearLayout backLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> fragments;
    private NewsPagerAdapter adapter;
    /**
     * Tab order is all, to pay, to use, to comment, and each title at index i must match the
     * fragment added at position i in initTabs.
     */
    private String[] tabTitles = {"全部", "待付款", "待使用", "待评价"};
    private List<News_type> orderTypes;
    private FinishReceiver finishReceiver;
    private ShowDialogReceiver showDialogReceiver;
    private CloseDialogReceiver closeDialogReceiver;
    /**
     * Created on the main thread, so the dialog is only touched from the main thread's queue.
     */
    private Handler messageHandler = new Handler() {
        // 根据msg中what的值显示或关闭加载对话框
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Skipped while finishing, so a late show request does not open a dialog over
                    // a closing screen.
                    if (!MyOrderActivity.this.isFinishing())
                        LoadingDialog.show();
                    break;
                case 2:
                    LoadingDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        showIndex = 1;
        // The receivers are registered before initTabs creates the fragments.
        registerReceivers();
        initViews();
        initTabs();
    }

    private void registerReceivers() {
        finishReceiver = new FinishReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("com.FinishReceiver"));
        showDialogReceiver = new ShowDialogReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(showDialogReceiver, new IntentFilter("com.MyOrderActivity.ShowDialogReceiver"));
        closeDialogReceiver = new CloseDialogReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(closeDialogReceiver, new IntentFilter("com.MyOrderActivity.CloseDialogReceiver"));
    }

    @Override
    protected void onDestroy() {
        // All three receivers are removed before super.onDestroy, so none fires on a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeDialogReceiver);
        super.onDestroy();
    }

    public void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.my_order_layout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.my_order_pageindicator);
        viewPager = (ViewPager) findViewById(R.id.my_order_viewpager);
        // Shown here; initTabs dismisses it once the pager is set up.
        LoadingDialog.show(this, "正在获取订单......");
    }

    private void initTabs() {
        orderTypes = new ArrayList<News_type>();
        for (int i = 0; i < tabTitles.length; i++) {
            News_type type = new News_type();
            // Ids start at 1, matching the number passed to each fragment's newInstance below.
            type.setId(i + 1);
            type.setType_name(tabTitles[i]);
            orderTypes.add(type);
        }
        fragments = new ArrayList<Fragment>();
        fragments.add(AllOrderFragment.newInstance(1));
        fragments.add(NeedPayOrderFragment.newInstance(2));
        fragments.add(NeedUseOrderFragment.newInstance(3));
        fragments.add(NeedCommentOrderFragment.newInstance(4));
        adapter = new NewsPagerAdapter(getSupportFragmentManager(), orderTypes, fragments);
        viewPager.setAdapter(adapter);
        // A limit of 3 with four pages keeps every page within range of any other, so switching
        // tabs never destroys a page.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        LoadingDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 returning 300 is passed up unchanged, so the whole chain of screens closes.
        if (requestCode == 100 && resultCode == 300) {
            setResult(300);
            finish();
        }
    }

    public class ShowDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posts through the handler instead of touching the dialog directly, so the finishing
            // check applies.
            messageHandler.sendMessage(Message.obtain(messageHandler, 1));
        }
    }

    public class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            messageHandler.sendMessage(Message.obtain(messageHandler, 2));
        }
    }

    // 再次预约：关闭订单页，回到教练列表
    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets 300 before finishing, so the opener sees the same result as in
            // onActivityResult.
            MyOrderActivity.this.setResult(300);
            MyOrderActivity.this.finish();
        }
    }
}
