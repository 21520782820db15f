/*
 * Feeds a tab pager from two parallel lists, matched by index.
 */
package com.zenritia.wind.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenritia.wind.entity.News_type;

import java.util.List;

/**
 * 标签页适配器：第 i 页是 fragments.get(i)，标题是 newsTypes.get(i) 的名称。
 */
public class NewsPagerAdapter extends FragmentPagerAdapter {

    private List<News_type> newsTypes;
    private List<Fragment> fragments;

    public NewsPagerAdapter(FragmentManager fm, List<News_type> newsTypes, List<Fragment> fragments) {
        super(fm);
        this.newsTypes = newsTypes;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from fragments alone, so newsTypes needs at least as many entries or
        // getPageTitle throws IndexOutOfBoundsException.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return newsTypes.get(position).getType_name();
    }
}
