/*
 * Shows a paged list of the user's class orders of type "needUse", fetched by HTTP POST and parsed
 * into AllStudentOrder objects that build up in orderList. Each response posts a message to the
 * handler, which binds or refreshes the adapter on page 1 and on later pages. Pull-to-refresh
 * reloads from page 1, and the list's load callback or a click on the footer text asks for the
 * next page. Local broadcasts either close an order and then reload, or just reload. The async
 * callbacks, handler and receivers share pageIndex, noMoreData, orderList and orderId.
 */
package com.zenritia.wind.fragment.order;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.activity.MyClassActivity;
import com.zenritia.wind.adapter.ClassOrderAdapter2;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.LazyLoadFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the refresh, load, click and item-click listener; onViewCreated registers
 * it on the layout, the list and the footer text.
 */
public class NeedUseClassOrderFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener,AdapterView.OnItemClickListener,RefreshLayout.OnLoadListener {
    ListView listView;
    private ProgressBar progressBar;
    RefreshLayout refreshLayout;
    private TextView moreText;
    private int contentType;
    private View rootView;
    View footerView;
    public User user;
    /**
     * One-based page number, sent as the "limit" parameter. It goes up before each next-page
     * request, goes back down when a later page fails, and is reset to 1 on reload.
     */
    int pageIndex = 1;
    /**
     * Cleared at the start of every loadOrders call and set only when a page after the first
     * returns "failure"; loadNextPage checks it.
     */
    boolean noMoreData;
    /**
     * Orders gathered across pages. The adapter gets this same list, and reloadOrders swaps in a
     * new empty one.
     */
    private ArrayList<AllStudentOrder> orderList;
    private ClassOrderAdapter2 adapter;
    private Activity activity;
    private Context context;
    /**
     * The listing and close requests both post here and are told apart by their "action"
     * parameter.
     */
    private String url = "http://server.example/api/DoGetStudentClassOrder";
    private DeleteReceiver deleteReceiver;
    private AddReceiver addReceiver;
    /**
     * Order id taken from the last received broadcast; handler case 2 reads it when it closes an
     * order.
     */
    int orderId = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated tree is cached, so a second onCreateView returns the same view, and
        // onViewCreated then runs its setup again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_needuse_class_order,
                    container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        user = (User) getActivity().getIntent().getSerializableExtra(
                "user");
        activity = getActivity();
        context = getContext();
        listView = (ListView) view.findViewById(R.id.fragment_content_listview);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.fragment_content_swipe_container);
        // On a reused view the old footer is removed before a new one is inflated, so the list
        // never shows two footers.
        if (footerView != null) listView.removeFooterView(footerView);
        footerView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more,null);
        moreText = (TextView) footerView.findViewById(R.id.text_more);
        progressBar = (ProgressBar) footerView.findViewById(R.id.load_progress_bar);
        moreText.setOnClickListener(this);
        listView.addFooterView(footerView);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        listView.setOnItemClickListener(this);
        refreshLayout.setChildView(listView);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_dark, android.R.color.holo_red_light,
                android.R.color.black);
        // The "type" argument comes from newInstance; it is passed to the adapter and published by
        // loadData.
        Bundle bundle = getArguments();
        if (bundle != null) {
            contentType = bundle.getInt("type");
            Log.i("contentType=",""+contentType);
        }
        // Paging and the list are reset, so the first response takes the page-1 branch in the
        // handler and creates the adapter.
        pageIndex = 1;
        orderList = new ArrayList<>();
        loadOrders(user.getId(), pageIndex,"needUse");
    }


    @Override
    public void onAttach(Activity activity) {
        // Both receivers are created once and registered with LocalBroadcastManager, so only
        // in-process broadcasts with these exact actions reach them; onDestroy unregisters them.
        IntentFilter deleteIntentFilter = new IntentFilter("com.needuse.class.DeleteReceiver");
        if (deleteReceiver == null) {
            deleteReceiver = new DeleteReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver, deleteIntentFilter);
        IntentFilter addIntentFilter = new IntentFilter("com.needuse.class.AddReceiver");
        if (addReceiver == null) {
            addReceiver = new AddReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(addReceiver, addIntentFilter);
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // Exceptions from unregistering are caught and printed, so super.onDestroy still runs.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Posts sid, order type, page and action. On "success" it appends every parsed order to
     * orderList and sends message 1, and the handler then updates the views.
     */
    private void loadOrders(int sid, int page,String orderType) {
        // Cleared first, so only the response to the latest request can mark the list as finished.
        noMoreData = false;
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("type",orderType);
        params.put("limit", page);
        params.put("action", "get_myclassorder");
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int rc, Header[] headers, byte[] res) {
                // The bytes are decoded with the platform default charset.
                String response = new String(res);
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A code other than "success" or "failure" falls through both branches and
                        // leaves the views unchanged.
                        if (jsonObject.getString("code").equals("success")) {
                            JSONArray orders = jsonObject.getJSONArray("data");
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject json = orders.getJSONObject(i);
                                AllStudentOrder order = new AllStudentOrder();
                                order.setSoid(json.getInt("soid"));
                                order.setSid(json.getInt("sid"));
                                order.setTid(json.getInt("tid"));
                                order.setStudents(json.getInt("students"));
                                order.setProcessStatus(json.getInt("processStatus"));
                                order.setPayType(json.getInt("payType"));
                                order.setOrderNo(json.getString("orderNo"));
                                order.setTeacherName(json.getString("teacherName"));
                                order.setWorkYears(json.getString("workYears"));
                                order.setTeacherSex(json.getString("teacherSex"));
                                order.setTeacherLicence(json.getString("teacherLicence"));
                                order.setTeacherIcon(json.getString("teacherIcon"));
                                order.setOrderTime(json.getString("orderTime"));
                                order.setOrderSubject(json.getString("orderSubject"));
                                order.setOrderPrice(json.getString("orderPrice"));
                                order.setSotime(json.getString("sotime"));
                                order.setStatus(json.getString("status"));
                                order.setPayString(json.getString("payString"));
                                orderList.add(order);
                            }
                            Message msg = Message.obtain(handler, 1);
                            handler.sendMessage(msg);
                        } else if (jsonObject.getString("code").equals("failure")) {
                            // A failing first page only stops the refresh spinner and blanks the
                            // footer text; a failing later page means the end of the data.
                            if(pageIndex==1) {
                                refreshLayout.setRefreshing(false);
                                moreText.setText("");
                            }else {
                                noMoreData = true;
                                progressBar.setVisibility(View.GONE);
                                refreshLayout.setLoading(false);
                            }
                        }
                    } catch (JSONException e) {
                        // Orders appended before a malformed entry stay in orderList, since each
                        // one is added as it is parsed.
                        refreshLayout.setLoading(false);
                        refreshLayout.setRefreshing(false);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int rc, Header[] headers, byte[] res, Throwable t) {
                // Returns early once the fragment is detached, because the toast needs an
                // activity.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                // The page number is rolled back so the next load-more retries the same page: if
                // loadNextPage raised it from 2 to 3 and the request failed, it goes back to 2 and
                // the next attempt asks for 3 again.
                if (pageIndex > 1) {
                    pageIndex--;
                    moreText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }
    /**
     * Posts the close action for one order. On "success" it sends message 3, which reloads the
     * list from page 1, and a "failure" code does nothing.
     */
    private void closeOrder(int sid, int soid) {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("soid",soid);
        params.put("action", "close");
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int rc, Header[] headers, byte[] res) {
                String response = new String(res);
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("code").equals("success")) {
                            Message msg = Message.obtain(handler, 3);
                            handler.sendMessage(msg);
                        } else if (jsonObject.getString("code").equals("failure")) {

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int rc, Header[] headers, byte[] res, Throwable t) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {

        }
    }
    @Override
    public void loadData() {
        // Records this fragment's type in the static defaultTab field of MyClassActivity.
        MyClassActivity.defaultTab = contentType;
        Log.i("showIndex", "" + MyClassActivity.defaultTab);
    }

    /**
     * Stores the index under "type", which onViewCreated reads back as contentType.
     */
    public static NeedUseClassOrderFragment newInstance(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", index);
        NeedUseClassOrderFragment fragment = new NeedUseClassOrderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onLoad() {
        loadNextPage();
    }

    @Override
    public void onRefresh() {
        reloadOrders();
    }
    /**
     * The page number is raised before noMoreData is checked. When data is finished, the footer
     * shows the end text and is disabled, so clicking it no longer triggers loads.
     */
    private void loadNextPage() {
        pageIndex++;
        if (noMoreData) {
            moreText.setText("数据已加载完毕");
            moreText.setVisibility(View.VISIBLE);
            moreText.setEnabled(false);
        } else {
            moreText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            loadOrders(user.getId(), pageIndex,"needUse");
        }
    }
    /**
     * Resets paging, enables the footer again and hands the adapter a new empty list, so old rows
     * disappear before page 1 arrives.
     */
    public void reloadOrders() {
        pageIndex = 1;
        moreText.setEnabled(true);
        moreText.setText("加载更多");
        orderList = new ArrayList<>();
        if (adapter != null) {
            adapter.setOrders(orderList);
            adapter.notifyDataSetChanged();
            if (orderList.size() < 10) {
                moreText.setVisibility(View.GONE);
            }
        }
        loadOrders(user.getId(), pageIndex,"needUse");
        moreText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        refreshLayout.setLoading(false);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        // Only the footer's text view is handled; a click there loads the next page.
        switch (v.getId()){
            case  R.id.text_more:
                loadNextPage();
                break;
            default:
                break;
        }
    }
    /**
     * Messages: 1 means a page was parsed into orderList, 2 means close the order in orderId, and
     * 3 means reload from page 1.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // On page 1 a new adapter is built on the current orderList. Fewer than 10
                    // orders hides the footer, so a first page of 7 orders shows no "more" text
                    // while 10 keeps it.
                    if(pageIndex==1){
                        adapter = new ClassOrderAdapter2(getActivity(),getContext(),orderList,contentType,user);
                        listView.setAdapter(adapter);
                        if(orderList.size()<10){
                            moreText.setVisibility(View.GONE);
                        }
                        refreshLayout.setRefreshing(false);
                    }else {
                        // Later pages reuse the adapter, which already holds this list, so only a
                        // change notification and a reset of the footer state are needed.
                        adapter.setOrders(orderList);
                        adapter.notifyDataSetChanged();
                        moreText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.setLoading(false);
                    }
                    break;
                case 2:
                    Log.i("h=","关闭订单");
                    // Uses orderId as last set by a receiver; a second broadcast that arrives
                    // before this message is handled overwrites it.
                    closeOrder(user.getId(),orderId);
                    break;
                case 3:
                    reloadOrders();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Handles the delete action: it reads the "soid" extra into orderId and sends message 2, which
     * closes that order on the server and then reloads. A missing extras bundle throws, and the
     * exception is caught and printed.
     */
    public class DeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.needuse.class.DeleteReceiver")) {
                    orderId = intent.getExtras().getInt("soid");
                    Log.i("soid=",""+orderId);
                    Log.i("contentType=",""+contentType);
                    Log.i("showIndex=",""+MyClassActivity.defaultTab);
                    Message msg = Message.obtain(handler, 2);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Handles the add action the same way, but sends message 3, so the list reloads from page 1
     * without a close request.
     */
    public class AddReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.needuse.class.AddReceiver")) {
                    orderId = intent.getExtras().getInt("soid");
                    Log.i("soid=",""+orderId);
                    Log.i("contentType=",""+contentType);
                    Log.i("showIndex=",""+MyClassActivity.defaultTab);
                    Message msg = Message.obtain(handler, 3);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
