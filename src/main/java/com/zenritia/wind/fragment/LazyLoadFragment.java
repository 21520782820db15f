package com.zenritia.wind.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class LazyLoadFragment extends Fragment {

    private boolean created;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        created = true;
        loadDataIfVisible(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        loadDataIfVisible(isVisibleToUser);
    }

    public void loadDataIfVisible(boolean isVisibleToUser) {
        // Loads only once onActivityCreated has run and the fragment is visible; becoming visible earlier loads when
        // onActivityCreated runs.
        if (created && isVisibleToUser) {
            loadData();
        }
    }

    public abstract void loadData();
}
