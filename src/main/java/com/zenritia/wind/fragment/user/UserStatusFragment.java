/*
 * Shows a user's status list inside a refresh layout, with a placeholder text view. ButterKnife
 * binds the list, the refresh layout and the text view, and the text view becomes the list's empty
 * view, so it shows whenever the list has no items.
 */
package com.zenritia.wind.fragment.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;

//用户动态列表（暂无动态时显示 tv）
public class UserStatusFragment extends Fragment {
    @Bind(R.id.fragment_luntan_listview)
    ListView listView;
    @Bind(R.id.fragment_luntan_freshLayout)
    RefreshLayout refreshLayout;
    @Bind(R.id.tv)
    TextView tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_status, container, false);
        // Binding must come before setEmptyView, which needs the bound list and text view.
        ButterKnife.bind(this, rootView);
        listView.setEmptyView(tv);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding in onDestroyView releases the bound views; the fields must not be used after
        // this until the view is created again.
        ButterKnife.unbind(this);
    }
}
