/*
 * Shows the signed-in user's orders of the "needUse" type as a paged list with pull-to-refresh and
 * a "load more" footer. Each page is requested with loadOrders, whose callback appends the parsed
 * orders to the shared orders list and posts message 1 to the handler, which then builds or
 * updates the adapter. The page counter, the orders list and the allLoaded flag are shared by
 * loadOrders, loadMore and refresh, and each request's outcome moves them forward or rolls them
 * back. Two local broadcasts carry an order id: one closes that order on the server and then
 * reloads, and the other only reloads.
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
import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.activity.MyOrderActivity;
import com.zenritia.wind.adapter.OrderAdapter3;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.LazyLoadFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for pull-to-refresh, footer taps, list item taps and the
 * RefreshLayout's load-more callback, so all of them land in the methods below.
 */
public class NeedUseOrderFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, com.demievil.library.RefreshLayout.OnLoadListener {
    /**
     * Read from the hosting activity's intent extra "user" in onViewCreated; its getId() is sent
     * as sid with every request.
     */
    public User user;
    ListView listView;
    RefreshLayout refreshLayout;
    View moreFooterView;
    /**
     * One-based page number. loadMore increments it before a request, and a failed or unreadable
     * later page decrements it again.
     */
    int page = 1;
    private View rootView;
    private OrderAdapter3 adapter;
    /**
     * Holds every page loaded so far, because each successful response appends to it.
     * onViewCreated and refresh replace it with a new empty list.
     */
    private ArrayList<AllStudentOrder> orders;
    private TextView moreText;
    private ProgressBar loadProgressBar;
    /**
     * Both listing and closing orders post to this address; the "action" parameter tells the two
     * requests apart.
     */
    private String url = "http://www.orders.example/OrderService/DoGetStudentOrder";
    private Activity activity;
    private Context context;
    /**
     * Taken from the "type" argument set by newInstance. It is passed to the adapter and copied to
     * MyOrderActivity.showIndex in loadData.
     */
    private int contentType;
    private DeleteReceiver deleteReceiver;
    private PayRefReceiver payRefReceiver;
    /**
     * Order id (soid) from the most recent broadcast; handler case 2 reads it to know which order
     * to close.
     */
    int orderId = 0;
    /**
     * Runs UI work on the thread that created the fragment. Codes: 1 means a page was parsed, 2
     * means close orderId, 3 follows a successful close, and 4 follows a pay broadcast; 3 and 4
     * both reload from page 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    // The first page gets a new adapter. Fewer than 10 orders hides the footer
                    // text; for example, 7 orders leave no "load more" link.
                    if (page == 1) {
                        adapter = new OrderAdapter3(getActivity(), getContext(), orders, contentType, user);
                        listView.setAdapter(adapter);
                        if (orders.size() < 10) {
                            moreText.setVisibility(View.GONE);
                        }
                        refreshLayout.setRefreshing(false);
                    } else {
                        // For later pages, orders already contains the earlier pages plus the new
                        // rows, so the whole list is handed back to the same adapter.
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                        moreText.setVisibility(View.VISIBLE);
                        loadProgressBar.setVisibility(View.GONE);
                        refreshLayout.setLoading(false);
                    }
                    break;
                case 2:
                    Log.i("h=", "关闭订单");
                    closeOrder(user.getId(), orderId);
                    break;
                case 3:
                    refresh();
                    break;
                case 4:
                    refresh();
                    break;

            }
        }
    };
    /**
     * Set only when a page after the first returns code "failure". Every loadOrders call clears
     * it, and while it is set, loadMore shows the end-of-data text instead of sending a request.
     */
    boolean allLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // The inflated view is kept and returned again when the view is re-created, so the same
        // ListView may come back with its old footer attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_needuse_order, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        user = (User) getActivity().getIntent().getSerializableExtra("user");
        activity = getActivity();
        context = getContext();
        listView = (ListView) view.findViewById(R.id.fragment_content_listview);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.fragment_content_swipe_container);
        // Removes the footer from the previous pass so that a reused ListView does not end up with
        // two footers.
        if (moreFooterView != null) listView.removeFooterView(moreFooterView);
        moreFooterView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more, null);
        moreText = (TextView) moreFooterView.findViewById(R.id.text_more);
        loadProgressBar = (ProgressBar) moreFooterView.findViewById(R.id.load_progress_bar);
        moreText.setOnClickListener(this);
        listView.addFooterView(moreFooterView);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        listView.setOnItemClickListener(this);
        refreshLayout.setChildView(listView);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_light,
                android.R.color.black);
        // Without arguments, contentType keeps its default of 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            contentType = arguments.getInt("type");
            Log.i("contentType=", "" + contentType);
        }
        // A fresh list and page 1 are set before the first request, because the response callback
        // appends to orders and branches on page.
        orders = new ArrayList<AllStudentOrder>();
        page = 1;
        loadOrders(user.getId(), page, "needUse");
    }

    /**
     * Both receivers are created once, reused on later attaches, and registered with the local
     * broadcast manager for their own action strings. onDestroy unregisters them.
     */
    @Override
    public void onAttach(Activity activity) {
        IntentFilter deleteFilter = new IntentFilter(
                "com.needuse.DeleteReceiver");
        if (deleteReceiver == null) {
            deleteReceiver = new DeleteReceiver();
        }

        LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver, deleteFilter);
        IntentFilter payRefFilter = new IntentFilter(
                "com.needuse.PayRefReceiver");
        if (payRefReceiver == null) {
            payRefReceiver = new PayRefReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(payRefReceiver, payRefFilter);
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // Any exception while unregistering is logged, and super.onDestroy() still runs.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payRefReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The limit parameter carries the page number, not a row count. The request posts sid, type,
     * the page as "limit" and the action "get_myorder". The callback then either appends rows and
     * posts message 1, or adjusts page and the footer.
     */
    private void loadOrders(int sid, int limit, String type) {
        // Cleared before each request, so a later successful page also clears an earlier
        // end-of-data state.
        allLoaded = false;
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("sid", sid);
        params.put("type", type);
        params.put("limit", limit);
        params.put("action", "get_myorder");
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform's default charset.
                String str = new String(responseBody);
                if (str != null) {
                    try {
                        JSONObject rootObject = new JSONObject(str);
                        // Every listed key must be present in each element. getInt or getString
                        // throws JSONException on a missing key, which skips message 1 and goes to
                        // the catch block.
                        if (rootObject.getString("code").equals("success")) {
                            JSONArray jsonArray = rootObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                AllStudentOrder order = new AllStudentOrder();
                                order.setSoid(jsonObject.getInt("soid"));
                                order.setSid(jsonObject.getInt("sid"));
                                order.setTid(jsonObject.getInt("tid"));
                                order.setStudents(jsonObject.getInt("students"));
                                order.setProcessStatus(jsonObject.getInt("processStatus"));
                                order.setPayType(jsonObject.getInt("payType"));
                                order.setOrderNo(jsonObject.getString("orderNo"));
                                order.setTeacherName(jsonObject.getString("teacherName"));
                                order.setWorkYears(jsonObject.getString("workYears"));
                                order.setTeacherSex(jsonObject.getString("teacherSex"));
                                order.setTeacherLicence(jsonObject.getString("teacherLicence"));
                                order.setTeacherIcon(jsonObject.getString("teacherIcon"));
                                order.setOrderTime(jsonObject.getString("orderTime"));
                                order.setOrderSubject(jsonObject.getString("orderSubject"));
                                order.setOrderPrice(jsonObject.getString("orderPrice"));
                                order.setSotime(jsonObject.getString("sotime"));
                                order.setStatus(jsonObject.getString("status"));
                                order.setPayString(jsonObject.getString("payString"));
                                orders.add(order);
                            }

                            // The adapter is updated through the handler instead of being touched
                            // directly inside the callback.
                            Message message = Message.obtain(handler, 1);
                            handler.sendMessage(message);
                        } else if (rootObject.getString("code").equals("failure")) {
                            if (page == 1) {
                                refreshLayout.setRefreshing(false);
                                moreText.setText("");
                            } else {
                                allLoaded = true;
                                page--;
                                loadProgressBar.setVisibility(View.GONE);
                                refreshLayout.setLoading(false);
                            }
                        }
                    } catch (JSONException e) {
                        // An unreadable response undoes the page increment and brings the footer
                        // text back, so the next "load more" requests the same page again.
                        if (page > 1) {
                            page--;
                            moreText.setVisibility(View.VISIBLE);
                            loadProgressBar.setVisibility(View.GONE);
                        }
                        refreshLayout.setLoading(false);
                        refreshLayout.setRefreshing(false);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Returns early when the fragment is no longer attached, because the Toast needs
                // an activity.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                // Rolls back like the parse error. If page 2 fails, page returns to 1 and the next
                // load-more request asks for page 2 again.
                if (page > 1) {
                    page--;
                    moreText.setVisibility(View.VISIBLE);
                    loadProgressBar.setVisibility(View.GONE);
                }
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Posts the "close" action with sid and soid to the same URL. Only a "success" code has an
     * effect: it posts message 3 to reload the list from page 1.
     */
    private void closeOrder(int sid, int soid) {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("sid", sid);
        params.put("soid", soid);
        params.put("action", "close");
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                if (str != null) {
                    try {
                        JSONObject rootObject = new JSONObject(str);
                        if (rootObject.getString("code").equals("success")) {
                            Message message = Message.obtain(handler, 3);
                            handler.sendMessage(message);
                        } else if (rootObject.getString("code").equals("failure")) {
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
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
        if (isVisibleToUser) {
            if (rootView != null) {
            }
        }
    }

    /**
     * Records this fragment's contentType in the static MyOrderActivity.showIndex, a value that
     * receivers in other fragments compare against.
     */
    @Override
    public void loadData() {
        MyOrderActivity.showIndex = contentType;
        Log.i("showIndex", "" + MyOrderActivity.showIndex);
    }

    /**
     * Stores the type in the arguments, where onViewCreated reads it back into contentType.
     */
    public static NeedUseOrderFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        NeedUseOrderFragment fragment = new NeedUseOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Triggered by the RefreshLayout's load-more gesture; it has the same effect as tapping the
     * footer text.
     */
    @Override
    public void onLoad() {
        loadMore();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * When allLoaded is set, this shows the end text and disables the footer so taps stop.
     * Otherwise it advances page, swaps the footer text for the progress bar and requests that
     * page.
     */
    private void loadMore() {
        if (allLoaded) {
            moreText.setText("数据已加载完毕");
            moreText.setVisibility(View.VISIBLE);
            moreText.setEnabled(false);
        } else {
            page++;
            moreText.setVisibility(View.GONE);
            loadProgressBar.setVisibility(View.VISIBLE);
            loadOrders(user.getId(), page, "needUse");
        }
    }

    /**
     * Public so the handler can call it for messages 3 and 4. It resets page and the footer, and
     * points the adapter at a new empty list so old rows disappear until page 1 arrives. Handler
     * case 1 then builds a new adapter.
     */
    public void refresh() {
        page = 1;
        moreText.setEnabled(true);
        moreText.setText("加载更多");
        orders = new ArrayList<AllStudentOrder>();
        if (adapter != null) {
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
            if (orders.size() < 10) {
                moreText.setVisibility(View.GONE);
            }
        }
        // The request runs asynchronously, so the footer and loading changes below take effect
        // before the response arrives.
        loadOrders(user.getId(), page, "needUse");
        moreText.setVisibility(View.VISIBLE);
        loadProgressBar.setVisibility(View.GONE);
        refreshLayout.setLoading(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_more:
                loadMore();
                break;

            default:
                break;
        }
    }

    /**
     * On a pay broadcast, it stores the soid from the extras in orderId and posts message 4, which
     * reloads from page 1.
     */
    public class PayRefReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action or no extras throws; the exception is caught and logged
            // instead of being propagated.
            try {
                if (intent.getAction().equals("com.needuse.PayRefReceiver")) {
                    Log.i("PayRefReceiver", "needuse");
                    orderId = intent.getExtras().getInt("soid");
                    Log.i("soid=", "" + orderId);
                    Message message = Message.obtain(handler, 4);
                    handler.sendMessage(message);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Stores the broadcast's soid in orderId and posts message 2. The handler then calls
     * closeOrder on its own thread, and a successful close posts message 3 to reload.
     */
    public class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.needuse.DeleteReceiver")) {
                    orderId = intent.getExtras().getInt("soid");
                    Log.i("soid=", "" + orderId);
                    Log.i("contentType=", "" + contentType);
                    Log.i("showIndex=", "" + MyOrderActivity.showIndex);
                    Message message = Message.obtain(handler, 2);
                    handler.sendMessage(message);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


}
