/*
 * Shows the user's orders in one of four categories chosen by the type argument (1 "all", 2
 * "needPay", 3 "needUse", 4 "needComment") as a paged list with pull-to-refresh and a "load more"
 * footer. A loading dialog opens when the view is created and closes when the first response is
 * handled. loadOrders appends parsed rows to the shared orders list and posts message 1 to the
 * handler, which builds or updates the adapter. The page counter, orders and allLoaded are shared
 * by loadOrders, loadMore and refresh. A local "com.DeleteReceiver" broadcast is acted on only by
 * the fragment whose contentType equals MyOrderActivity.showIndex.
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
import com.zenritia.wind.activity.MyOrderActivity;
import com.zenritia.wind.adapter.OrderAdapter;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.LazyLoadFragment;
import com.zenritia.wind.view.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own refresh, footer-tap, item-tap and load-more callbacks, so all of them land in
 * the methods below.
 */
public class OrderFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, com.demievil.library.RefreshLayout.OnLoadListener {
    public User user;
    ListView listView;
    /**
     * Starts at the field default of 0. onViewCreated sets it to 1 before the first request.
     * loadMore increments it, and failed later pages decrement it.
     */
    int page;
    RefreshLayout refreshLayout;
    View moreFooterView;
    /**
     * Filled with the soid carried by a delete broadcast.
     */
    int orderId;
    private View rootView;
    private OrderAdapter adapter;
    private ArrayList<AllStudentOrder> orders;
    private TextView moreText;
    private ProgressBar loadProgressBar;
    /**
     * Every request in this fragment posts to this one address with an "action" parameter.
     */
    private String url = "http://api.order-service.example/StudentService/DoGetStudentOrder";
    private Activity activity;
    private Context context;
    /**
     * Selects the category string sent as "type". It is also passed to the adapter and copied to
     * MyOrderActivity.showIndex by loadData.
     */
    private int contentType;
    /**
     * Case 1 runs after a page is parsed. It closes the loading dialog opened in onViewCreated
     * before touching the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    LoadingDialog.dismiss();
                    // Page 1 gets a new adapter. Fewer than 10 orders hides the footer text; for
                    // example, 4 orders show no "load more" link.
                    if (page == 1) {
                        adapter = new OrderAdapter(getActivity(), getContext(), orders, contentType, user);
                        listView.setAdapter(adapter);
                        if (orders.size() < 10) {
                            moreText.setVisibility(View.GONE);
                        }
                        refreshLayout.setRefreshing(false);
                    } else {
                        // Later pages hand back the whole accumulated list, earlier pages plus the
                        // new rows, to the existing adapter.
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                        moreText.setVisibility(View.VISIBLE);
                        loadProgressBar.setVisibility(View.GONE);
                        refreshLayout.setLoading(false);
                    }
                    break;

            }
        }
    };
    private DeleteReceiver deleteReceiver;
    /**
     * Set when a later page answers "failure" and cleared at the start of every loadOrders. While
     * it is set, loadMore shows the end text instead of requesting another page.
     */
    boolean allLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Reuses the inflated view when the view is re-created, so the ListView may still carry
        // the previous footer.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_order, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        user = (User) getActivity().getIntent().getSerializableExtra("user");
        activity = getActivity();
        context = getContext();
        // The dialog stays open until message 1 is handled or one of the failure paths in
        // loadOrders dismisses it.
        LoadingDialog.show(activity, "正在获取订单......");
        listView = (ListView) view.findViewById(R.id.fragment_content_listview);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.fragment_content_swipe_container);
        // Removes the old footer so that a reused ListView does not get a second one.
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
        // Both values are set before the request, because the callback appends to orders and
        // branches on page.
        orders = new ArrayList<AllStudentOrder>();
        page = 1;
        Bundle arguments = getArguments();
        if (arguments != null) {
            contentType = arguments.getInt("type");
            Log.i("contentType=", "" + contentType);
            // Maps the type argument to the category string. Any other value, or missing
            // arguments, starts no request.
            switch (contentType) {
                case 1:
                    loadOrders(user.getId(), page, "all");
                    break;
                case 2:
                    loadOrders(user.getId(), page, "needPay");
                    break;
                case 3:
                    loadOrders(user.getId(), page, "needUse");
                    break;
                case 4:
                    loadOrders(user.getId(), page, "needComment");
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Creates the receiver once and registers it for "com.DeleteReceiver" on each attach;
     * onDestroy unregisters it.
     */
    @Override
    public void onAttach(Activity activity) {
        IntentFilter intentFilter = new IntentFilter(
                "com.DeleteReceiver");
        if (deleteReceiver == null) {
            deleteReceiver = new DeleteReceiver();
        }

        LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver, intentFilter);
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        // An exception while unregistering is logged so that super.onDestroy() still runs.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The limit parameter carries the page number. The request posts sid, the category as type,
     * the page as "limit" and the action "get_myorder". The callback appends rows or rolls back
     * the page and footer state.
     */
    private void loadOrders(int sid, int limit, String type) {
        allLoaded = false;
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("type", type);
        params.put("limit", limit);
        params.put("action", "get_myorder");
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Drops the response if the fragment has been detached, because the code below
                // needs a context for Toasts and the dialog.
                if (getActivity() == null) return;
                String str = new String(responseBody);
                if (str != null) {
                    try {
                        JSONObject rootObject = new JSONObject(str);
                        // Each listed key must exist in each element. A missing key throws
                        // JSONException, which skips message 1 and goes to the catch block.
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

                            Message message = Message.obtain(handler, 1);
                            handler.sendMessage(message);

                        } else if (rootObject.getString("code").equals("failure")) {
                            // Only pages after the first mark the data as exhausted and step page
                            // back; for example, a failure on page 2 leaves page at 1 with
                            // allLoaded set. Every failure closes the dialog, stops the spinner
                            // and shows the server's "msg" text.
                            if (page != 1) {
                                allLoaded = true;
                                page--;
                                loadProgressBar.setVisibility(View.GONE);
                                refreshLayout.setLoading(false);
                            }
                            LoadingDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                            // If the failure response has no "msg", getString throws, and control
                            // jumps to the catch block below.
                            Toast.makeText(getContext(), rootObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // An unreadable response closes the dialog and undoes the page increment,
                        // so the next "load more" asks for the same page again.
                        LoadingDialog.dismiss();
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
                // A network failure is handled like a parse error, with a generic Toast added. If
                // page 3 fails, page returns to 2.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                LoadingDialog.dismiss();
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

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (rootView != null) {
            }
        }
    }

    /**
     * Publishes this fragment's contentType through the static MyOrderActivity.showIndex, which
     * DeleteReceiver compares against.
     */
    @Override
    public void loadData() {
        MyOrderActivity.showIndex = contentType;
        Log.i("showIndex", "" + MyOrderActivity.showIndex);
    }

    /**
     * The RefreshLayout's load-more gesture follows the same path as tapping the footer text.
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
     * The four branches differ only in the category string. A contentType outside 1–4 does
     * nothing. Each branch shows the end text when allLoaded is set, and otherwise advances page,
     * shows the progress bar and requests that page.
     */
    private void loadMore() {
        if (contentType == 1) {
            if (allLoaded) {
                moreText.setText("数据已加载完毕");
                moreText.setEnabled(false);
            } else {
                page++;
                moreText.setVisibility(View.GONE);
                loadProgressBar.setVisibility(View.VISIBLE);
                loadOrders(user.getId(), page, "all");
            }

        } else if (contentType == 2) {
            if (allLoaded) {
                moreText.setText("数据已加载完毕");
                moreText.setEnabled(false);
            } else {
                page++;
                moreText.setVisibility(View.GONE);
                loadProgressBar.setVisibility(View.VISIBLE);
                loadOrders(user.getId(), page, "needPay");
            }

        } else if (contentType == 3) {
            if (allLoaded) {
                moreText.setText("数据已加载完毕");
                moreText.setEnabled(false);
            } else {
                page++;
                moreText.setVisibility(View.GONE);
                loadProgressBar.setVisibility(View.VISIBLE);
                loadOrders(user.getId(), page, "needUse");
            }

        } else if (contentType == 4) {
            if (allLoaded) {
                moreText.setText("数据已加载完毕");
                moreText.setEnabled(false);
            } else {
                page++;
                moreText.setVisibility(View.GONE);
                loadProgressBar.setVisibility(View.VISIBLE);
                loadOrders(user.getId(), page, "needComment");
            }

        }
    }

    /**
     * Resets page, the footer text and its enabled state. It empties the adapter's list so old
     * rows vanish until page 1 arrives, and then the handler builds a new adapter.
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
        // Uses the same category mapping as onViewCreated and loadMore. The request is
        // asynchronous, so the footer changes below take effect before the response.
        if (contentType == 1) {
            loadOrders(user.getId(), page, "all");
        } else if (contentType == 2) {
            loadOrders(user.getId(), page, "needPay");
        } else if (contentType == 3) {
            loadOrders(user.getId(), page, "needUse");
        } else if (contentType == 4) {
            loadOrders(user.getId(), page, "needComment");

        }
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
     * loadData on whichever fragment ran it last stores that fragment's contentType in
     * MyOrderActivity.showIndex. Every registered instance receives the broadcast, but only the
     * one whose contentType matches posts message 2, with the soid saved in orderId.
     */
    public class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.DeleteReceiver")) {
                    orderId = intent.getExtras().getInt("soid");
                    Log.i("soid=", "" + orderId);
                    Log.i("contentType=", "" + contentType);
                    Log.i("showIndex=", "" + MyOrderActivity.showIndex);
                    if (MyOrderActivity.showIndex == contentType) {//说明要移除的是该显示的项
                        Message message = Message.obtain(handler, 2);
                        handler.sendMessage(message);

                    }

                }

            } catch (Exception e) {
                // A broadcast with no action or extras throws; the exception is caught and logged
                // here.
                e.printStackTrace();
            }

        }
    }

}
