/*
 * Hosts three tab fragments in one container and switches between them with hide/show
 * transactions. addTab pairs each tab TextView with its fragment by list index, so tabViews and
 * fragments must stay in the same order, and onClick maps the tapped view back to that index. The
 * static instance lets other screens reach this activity while it exists. The local broadcast
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.zenritia.wind.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elyb2018.aleka.R;
import com.zenritia.wind.fragment.main.CouchFragment;
import com.zenritia.wind.fragment.news.NewsTabFragment;
import com.zenritia.wind.fragment.user.UserFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: LoginActivity 登录后带 "user" (User) 和 "isTeacher" 打开; 各页面 Fragment 从本界面的 intent 读 "user".
 * 底部标签: 0 教练 (CouchFragment), 1 学车 (NewsTabFragment), 2 我的 (UserFragment). 收到 "com.FinishReceiver" 或子界面返回 300 时回到教练页.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    public static MainActivity instance; // 注销时由设置界面关闭
    private List<TextView> tabViews = new ArrayList<TextView>();
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private FinishReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        instance = this;
        addTab(R.id.tv_main_tab_couch, new CouchFragment());
        addTab(R.id.tv_main_tab_news, new NewsTabFragment());
        addTab(R.id.tv_main_tab_user, new UserFragment());
        showTab(0);
        finishReceiver = new FinishReceiver();
        // Registered only after the tabs exist, since the receiver calls showTab.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("com.FinishReceiver"));
    }

    private void addTab(int tabId, Fragment fragment) {
        TextView tabView = (TextView) findViewById(tabId);
        tabView.setOnClickListener(this);
        tabViews.add(tabView);
        fragments.add(fragment);
    }

    /**
     * 显示第 index 个标签页; 页面第一次显示时才加入, 之后只隐藏/显示.
     */
    public void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every fragment is visited, so the chosen one is shown and highlighted and all others are
        // hidden and greyed, whatever was shown before.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == index) {
                // isAdded prevents adding the same fragment twice, which the fragment manager
                // rejects with an exception.
                if (!fragment.isAdded()) {
                    transaction.add(R.id.main_container, fragment);
                }
                transaction.show(fragment);
                tabViews.get(i).setTextColor(getResources().getColor(R.color.tab_text_bg));
            } else {
                // Fragments that were never shown are not added yet and are skipped; only their
                // tab colour changes.
                if (fragment.isAdded()) {
                    transaction.hide(fragment);
                }
                tabViews.get(i).setTextColor(getResources().getColor(R.color.search_couch_TextColor));
            }
        }
        // 广播可能在本界面被别的界面盖住时到达
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        // indexOf returns -1 for a view that is not a tab; then no index matches and every tab is
        // hidden.
        showTab(tabViews.indexOf(v));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 订单界面"再次预约"返回 300: 回到教练页
        if (requestCode == 100 && resultCode == 300) {
            showTab(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super and clearing instance last keep the receiver and the static
        // reference from outliving this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
        instance = null;
    }

    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already restricts the action, so this check only confirms it.
            if (intent.getAction().equals("com.FinishReceiver")) {
                showTab(0);
            }
        }
    }
}
