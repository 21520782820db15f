/*
 * Shows a fixed list of titled items for one tab, with pull-to-refresh and load-more hooks.
 * onCreateView builds the views once and reads the "entity" and "type" arguments set by
 * newInstance. For type 1 or 2, loadItems turns one of the two string arrays into News_content
 * entries in newsList and posts message 1 to the handler. The handler then binds or updates the
 * adapter. Refresh, load-more and the footer's "more" text only stop the spinners through
 * resetLoading and do not change the list.
 */
package com.zenritia.wind.fragment.news;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.adapter.NewsListAdapter;
import com.zenritia.wind.entity.News_content;
import com.zenritia.wind.entity.News_type;

import java.util.ArrayList;

public class NewsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener {

    private View rootView;
    RefreshLayout refreshLayout;
    ListView listView;
    TextView tipView;
    View footerView;
    private TextView moreText;
    private ProgressBar loadProgress;
    int loadMode;
    private NewsListAdapter listAdapter;
    private ArrayList<News_content> newsList;
    private News_type newsType;
    private int listType;
    int pageIndex = 0;

    private String[] subject2Items = new String[]{"1.桩考", "2.倒车入库", "3.坡道定点停车和起步", "4.侧方停车", "5.通过单边桥",
            "6.曲线行驶", "7.直角转弯", "8.通过限宽门", "9.通过连续障碍",
            "10.起伏路行驶", "11.窄路掉头", "12.模拟高速公路驾驶",
            "13.模拟连续急弯山区路驾驶", "14.模拟隧道驾驶","15.模拟雨(雾)天驾驶",
            "16.模拟湿滑路驾驶"};

    private String[] subject3Items = new String[]{"1.上车准备", "2.夜间行驶", "3.起步",
            "4.路口右转弯", "5.掉头", "6.直行通过路口", "7.路口左转弯", "8.通过公交车站",
            "9.加减挡操作", "10.会车", "11.超车", "12.直线行驶", "13.变更车道",
            "14.通过人行横道", "15.通过学校区域", "16.靠边停车"};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is kept across onCreateView calls, so a page that the pager recreates returns
        // the same views, list and adapter instead of building the items again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_title, container, false);
            listView = (ListView) rootView.findViewById(R.id.fragment_content_listview);
            refreshLayout = (RefreshLayout) rootView.findViewById(R.id.fragment_content_swipe_container);

            // The footer is inflated with no parent. Its "more" text sends clicks to onClick.
            footerView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more, null);
            moreText = (TextView) footerView.findViewById(R.id.text_more);
            loadProgress = (ProgressBar) footerView.findViewById(R.id.load_progress_bar);
            tipView = (TextView) rootView.findViewById(R.id.tv_train_tab_tip);
            moreText.setOnClickListener(this);

            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setOnLoadListener(this);

            listView.setOnItemClickListener(this);

            // RefreshLayout is told which child list to watch, so it can decide when a pull or a
            // scroll to the end should start refreshing or loading.
            refreshLayout.setChildView(listView);
            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_dark,
                    android.R.color.holo_red_light, android.R.color.black);

            // newsList must exist before loadItems, because loadItems appends to it.
            newsList = new ArrayList<>();
            Bundle bundle = getArguments();
            if (null != bundle) {
                newsType = (News_type) bundle.getSerializable("entity");
                listType = bundle.getInt("type");
                // Example: type 1 yields the 16 subject2Items entries and type 2 the 16
                // subject3Items entries. Any other value, such as 3 for the third tab, shows
                // tipView and sets no adapter, so the list stays empty.
                if (listType == 1) {
                    loadItems(newsType, subject2Items);
                } else if (listType == 2) {
                    loadItems(newsType, subject3Items);
                } else {
                    tipView.setVisibility(View.VISIBLE);
                }
            }


        }
        return rootView;
    }

    /**
     * Each entry gets cid equal to its array index and its title from the array, and its other
     * text fields are set to empty strings. For example, items[0] becomes cid 0. The adapter is
     * not touched here; the queued message binds it.
     */
    private void loadItems(News_type newsType, String[] items) {
        for (int i = 0; i < items.length; i++) {
            News_content newsContent = new News_content();
            newsContent.setCpinglun("");
            loadMode = 3;
            newsContent.setCid(i);
            newsContent.setCtitle(items[i]);
            newsContent.setCimage("");
            newsContent.setCauthor("");
            newsContent.setCtime("");
            newsList.add(newsContent);
        }
        // Message.obtain takes a pooled message whose what is 1, matching case 1 in the handler.
        // Because it is queued, the list is bound after onCreateView returns rather than during
        // it.
        Message message = Message.obtain(handler, 1);
        handler.sendMessage(message);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {

        }
    }

    /**
     * type becomes listType: 1 selects subject2Items, 2 selects subject3Items.
     */
    public static NewsListFragment newInstance(News_type newsType, int type) {
        // The arguments survive the fragment being recreated, and onCreateView reads them back
        // under the same keys.
        Bundle bundle = new Bundle();
        bundle.putSerializable("entity", newsType);
        bundle.putInt("type", type);
        NewsListFragment newsListFragment = new NewsListFragment();
        newsListFragment.setArguments(bundle);
        return newsListFragment;
    }

    /**
     * The Handler has no Looper argument, so it uses the looper of the thread that constructs the
     * fragment. The adapter and views are then updated on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // With pageIndex 0 a new adapter is created and attached. Otherwise the
                    // adapter created earlier must already exist, and it is given the list again
                    // and refreshed, while the footer goes back from progress bar to "more" text.
                    if (pageIndex == 0) {
                        listAdapter = new NewsListAdapter(getActivity(), newsList);
                        listView.setAdapter(listAdapter);
                        refreshLayout.setRefreshing(false);

                    } else {
                        listAdapter.setNewsList(newsList);
                        listAdapter.notifyDataSetChanged();
                        moreText.setVisibility(View.VISIBLE);
                        loadProgress.setVisibility(View.GONE);
                        refreshLayout.setLoading(false);
                    }
            }
        }
    };

    @Override
    public void onRefresh() {
        resetLoading();
    }

    @Override
    public void onLoad() {
        resetLoading();
    }

    /**
     * Both indicators are turned off without reloading, so a pull-to-refresh or load-more leaves
     * newsList as it is.
     */
    private void resetLoading() {
        refreshLayout.setLoading(false);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //footer 上面的view
            case R.id.text_more:
                resetLoading();
                break;
        }
    }
}
