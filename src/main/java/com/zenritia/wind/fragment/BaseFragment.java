package com.zenritia.wind.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 可见时加载数据的 Fragment（与 LazyLoadFragment 同一约定）
 */
public abstract class BaseFragment extends Fragment {

    private boolean created;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        created = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (created && isVisibleToUser) {
            loadData();
        }
    }

    public abstract void loadData();
}
