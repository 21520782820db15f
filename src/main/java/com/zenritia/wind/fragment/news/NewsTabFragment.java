/*
 * Builds a three-tab pager whose pages are NewsListFragment instances. onCreateView first runs
 * initViews, which finds the tab strip, pager and select area and starts a loading dialog. It then
 * runs initTypes, which makes one News_type per tab title and calls setupTabs. That order matters
 * because setupTabs needs viewPager and tabLayout already found. setupTabs stops the dialog once
 * the pager is wired.
 */
package com.zenritia.wind.fragment.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elyb2018.aleka.R;
import com.zenritia.wind.adapter.NewsPagerAdapter;
import com.zenritia.wind.entity.News_type;
import com.zenritia.wind.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class NewsTabFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private NewsPagerAdapter pagerAdapter;
    private RelativeLayout couchSelectLayout;
    private String typeUrl = "http://service.example/YfriendService/DoGetType";
    private String[] tabTitles = new String[]{"科目二", "科目三", "陪练"};
    private List<News_type> newsTypes;
    private List<Fragment> fragments;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        initViews();
        initTypes();
        return rootView;
    }

    private void initTypes() {
        newsTypes = new ArrayList<>();
        // The types get ids 1, 2 and 3 in title order, and all share the same typeUrl.
        for (int i = 0; i < tabTitles.length; i++) {
            News_type news_type = new News_type();
            news_type.setId(i + 1);
            news_type.setType_name(tabTitles[i]);
            news_type.setType_url(typeUrl);
            newsTypes.add(news_type);
        }
        setupTabs();
    }


    private void setupTabs() {
        fragments = new ArrayList<>();
        for (int i = 0; i < newsTypes.size(); i++) {
            // i+1 passes types 1, 2 and 3. In NewsListFragment, 1 and 2 pick an item list and 3
            // shows the tip view.
            fragments.add(NewsListFragment.newInstance(newsTypes.get(i),i+1));
        }
        // The child fragment manager keeps the page fragments nested inside this fragment's
        // lifecycle.
        pagerAdapter = new NewsPagerAdapter(getChildFragmentManager(), newsTypes, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // This closes the dialog that initViews opened.
        LoadingDialog.stop();
    }


    private void initViews() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.id_pageindicator);
        viewPager = (ViewPager) rootView.findViewById(R.id.id_viewpager);
        couchSelectLayout = (RelativeLayout) rootView
                .findViewById(R.id.rl_news_fragment_select_couch);
        couchSelectLayout.setOnClickListener(this);
        LoadingDialog.start(getActivity(), "正在加载文章......");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is detached from its parent container when the view is destroyed.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_news_fragment_select_couch:
                // A local broadcast with action "com.FinishReceiver" reaches only receivers in
                // this app registered for that action.
                Intent intent = new Intent("com.FinishReceiver");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                break;
        }
    }
}
