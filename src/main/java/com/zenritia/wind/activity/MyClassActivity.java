/*
 * Shows four order-list fragments in tabs and relays local broadcasts from other screens. The tab
 * types and the fragment instances are built in the same order and passed together to the adapter.
 * Three LocalBroadcastManager receivers turn their actions into messageHandler messages that show
 * or hide the loading dialog, or they finish the activity with result 300. The launching screen
 * treats result 300 as a signal to close as well. The receivers are registered at the end of
 * onCreate and removed in onDestroy.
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
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.order.AllClassOrderFragment;
import com.zenritia.wind.fragment.order.NeedCommentClassOrderFragment;
import com.zenritia.wind.fragment.order.NeedPayClassOrderFragment;
import com.zenritia.wind.fragment.order.NeedUseClassOrderFragment;
import com.zenritia.wind.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class MyClassActivity extends FragmentActivity {

    public static int defaultTab = 1;
    public User user;
    LinearLayout backLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> fragments;
    private NewsPagerAdapter adapter;
    /**
     * Shared as the type URL by every News_type built in initTypes.
     */
    private String typeUrl = "http://www.service.example/YfriendService/DoGetType";
    /**
     * Position sets both the tab id (position plus 1) and the pairing with the fragment added at
     * the same index in initTabs, so the two lists must keep the same order.
     */
    private String[] tabTitles = {"全部", "待确认", "待使用", "待评价"};
    private List<News_type> newsTypes;
    private FinishReceiver finishReceiver;
    private ShowDialogReceiver showDialogReceiver;
    private CloseDialogReceiver closeDialogReceiver;
    /**
     * Created during activity construction, so it handles messages on the main thread; the
     * receivers route dialog changes through it instead of touching the dialog themselves.
     */
    private Handler messageHandler = new Handler() {
        // 根据msg中what的值显示或关闭加载对话框
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        // Skips showing the dialog when the activity is already finishing; any
                        // exception from showing is logged and ignored.
                        if (!MyClassActivity.this.isFinishing())
                            LoadingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
        setContentView(R.layout.activity_my_class);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        user = (User) intent.getSerializableExtra("user");
        initViews();
        initTypes();
        registerReceivers();
    }

    /**
     * Each receiver is bound to exactly one action string, and its onReceive checks that action
     * again before acting.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter("com.MyClassActivity.FinishReceiver");
        finishReceiver = new FinishReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);

        IntentFilter intentDialogFilter = new IntentFilter("com.MyClassActivity.ShowDialogReceiver");
        showDialogReceiver = new ShowDialogReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(showDialogReceiver, intentDialogFilter);

        IntentFilter intentCloseDialogFilter = new IntentFilter("com.MyClassActivity.CloseDialogReceiver");
        closeDialogReceiver = new CloseDialogReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(closeDialogReceiver, intentCloseDialogFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps late broadcasts from reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeDialogReceiver);
        super.onDestroy();
    }

    public void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.my_class_layout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.my_class_pageindicator);
        viewPager = (ViewPager) findViewById(R.id.my_class_viewpager);
        // Shown here and dismissed at the end of initTabs, which onCreate reaches synchronously
        // through initTypes.
        LoadingDialog.show(this, "");
    }

    private void initTypes() {
        newsTypes = new ArrayList<News_type>();
        for (int i = 0; i < tabTitles.length; i++) {
            News_type news_type = new News_type();
            // Ids start at 1; for example, the third title gets id 3, the same number passed to
            // the matching fragment's newInstance.
            news_type.setId(i + 1);
            news_type.setType_name(tabTitles[i]);
            news_type.setType_url(typeUrl);
            newsTypes.add(news_type);
        }
        initTabs();
    }

    private void initTabs() {
        fragments = new ArrayList<Fragment>();
        fragments.add(AllClassOrderFragment.newInstance(1));
        fragments.add(NeedPayClassOrderFragment.newInstance(2));
        fragments.add(NeedUseClassOrderFragment.newInstance(3));
        fragments.add(NeedCommentClassOrderFragment.newInstance(4));
        adapter = new NewsPagerAdapter(getSupportFragmentManager(), newsTypes, fragments);
        viewPager.setAdapter(adapter);
        // Three offscreen pages plus the visible one keep all four fragments alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        LoadingDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 with result 300 means a screen further down asked the chain to close; the
        // result is forwarded so the parent closes as well.
        if (requestCode == 100 && resultCode == 300) {
            setResult(300);
            finish();
        }
    }


    public class ShowDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action would throw here; the exception is caught and logged, and the
                // broadcast is ignored.
                if (intent.getAction().equals("com.MyClassActivity.ShowDialogReceiver")) {
                    // Posting instead of calling LoadingDialog directly sends the show request
                    // through messageHandler's isFinishing check.
                    Message msg = Message.obtain(messageHandler, 1);
                    messageHandler.sendMessage(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.MyClassActivity.CloseDialogReceiver")) {
                    Message msg = Message.obtain(messageHandler, 2);
                    messageHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.MyClassActivity.FinishReceiver")) {
                    // Result 300 is set before finish so that the launcher's onActivityResult sees
                    // it and closes as well.
                    MyClassActivity.this.setResult(300);
                    MyClassActivity.this.finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
