package com.zenritia.wind.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class LazyLoadFragment extends Fragment {

    private boolean created;

    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
        created = true;
    }

    @Override
    public void c(boolean isVisibleToUser) {
        super.c(isVisibleToUser);
        loadDataIfVisible(isVisibleToUser);
    }

    public void loadDataIfVisible(boolean isVisibleToUser) {
        // Loads only once e has run and the fragment is visible; becoming visible earlier triggers
        // nothing.
        if (created && isVisibleToUser) {
            loadData();
        }
    }

    public abstract void loadData();
}
