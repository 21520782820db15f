/*
 * Shows one student's orders as a paged list with pull-to-refresh and load-more, and changes
 * single entries when other screens announce a change by local broadcast. Network callbacks and
 * broadcast receivers never touch the list directly: they post a numbered message to the shared
 * handler, which updates the adapter. The fields page, orders and selectedOrderId are shared
 * between the request callbacks, the receivers and the handler. Each load appends to orders, so
 * pages accumulate until refreshList swaps in a new empty list and goes back to page 1.
 */
package com.zenritia.wind.fragment.order;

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

import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.activity.MyOrderActivity;
import com.zenritia.wind.adapter.OrderAdapter;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.LazyLoadFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives refresh and load-more callbacks from the swipe layout, and footer clicks. A click on
 * text_more loads the next page just as a load-more gesture does.
 */
public class AllOrderFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener {
    View footerView;
    RefreshLayout refreshLayout;
    ListView listView;
    /**
     * Read from the host activity's intent extra "user". Its id is sent as sid with every request,
     * so that extra must be present before onViewCreated runs.
     */
    public User user;
    /**
     * Set when the server answers a page request beyond page 1 with "failure". loadNextPage then
     * stops asking for pages. Each new loadOrders call clears it.
     */
    boolean noMoreData;
    private View rootView;
    private DeleteReceiver deleteReceiver;
    private RefreshReceiver refreshReceiver;
    private CommentReceiver commentReceiver;
    private PayRefReceiver payRefReceiver;
    private OrderAdapter adapter;
    /**
     * Grows across pages because every successful response appends to it. refreshList and
     * onViewCreated are the only places that replace it with an empty list.
     */
    private ArrayList<AllStudentOrder> orders;
    private TextView moreText;
    private ProgressBar progressBar;
    private Activity activity;
    private Context context;
    private int orderType;
    /**
     * The 1-based page currently shown. The parameter of loadOrders shadows it, so the callbacks
     * inside that method reach the field through AllOrderFragment.this.page.
     */
    int page = 1;
    private String serverUrl = "http://api.order-service.example/StudentService/DoGetStudentOrder";
    /**
     * The soid carried by the last broadcast received. The handler reads this field when it runs,
     * so a second broadcast that arrives before the message is handled replaces the id the first
     * one set.
     */
    int selectedOrderId = 0;

    /**
     * Has no Looper argument, so it runs on the looper of the thread that creates the fragment.
     * Message codes: 1 means a page was parsed, 2 means close the selected order on the server, 3
     * means drop it from the list, 4 means mark it with status 4, and 5 means reload from page 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Posted only by a successful loadOrders response, after that response's orders
                // have been appended.
                case 1:
                    //关闭ProgressDialog
                    Intent intent = new Intent("com.MyOrderActivity.CloseDialogReceiver");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    // Page 1 builds a new adapter over orders. Later pages hand the same, now
                    // longer, list to the existing adapter and stop the load-more spinner instead
                    // of the refresh spinner.
                    if (page == 1) {
                        adapter = new OrderAdapter(getActivity(), getContext(), orders, orderType, user);
                        listView.setAdapter(adapter);
                        // Fewer than 10 items on the first page means the footer text is hidden.
                        // For example, 7 orders hide "more", while 10 keep it visible.
                        if (orders.size() < 10) {
                            moreText.setVisibility(View.GONE);
                        }
                        refreshLayout.setRefreshing(false);
                    } else {
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                        moreText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.setLoading(false);
                    }
                    break;
                // Posted by DeleteReceiver. The list only changes after closeOrder's server call
                // succeeds and posts code 3.
                case 2:
                    Log.i("h=", "关闭订单");
                    closeOrder(user.getId(), selectedOrderId);
                    break;
                // Removes only the first order whose soid matches, then stops. If no order
                // matches, the list stays as it is but is still handed to the adapter.
                case 3:
                    if (orders != null && orders.size() > 0) {
                        for (int i = 0; i < orders.size(); i++) {
                            if (orders.get(i).getSoid() == selectedOrderId) {
                                orders.remove(i);
                                break;
                            }
                        }
                    }
                    if (adapter != null) {
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                    }
                    if (orders.size() < 10) {
                        moreText.setVisibility(View.GONE);
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                // Updates the matching order in place rather than removing it, so the row stays at
                // the same position.
                case 4:
                    if (orders != null && orders.size() > 0) {
                        for (int i = 0; i < orders.size(); i++) {
                            if (orders.get(i).getSoid() == selectedOrderId) {
                                orders.get(i).setProcessStatus(4);
                                break;
                            }
                        }
                    }
                    if (adapter != null) {
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                    }
                    if (orders.size() < 10) {
                        moreText.setVisibility(View.GONE);
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                // Posted by PayRefReceiver. It discards every loaded page and fetches page 1
                // again.
                case 5:
                    refreshList();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so a second onCreateView returns the
        // same tree with its list still attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_all_order, container, false);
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
        // When rootView is reused, the old footer is still on the list. It is removed before a new
        // one is inflated so that only one footer remains.
        if (footerView != null) listView.removeFooterView(footerView);
        footerView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more, null);
        moreText = (TextView) footerView.findViewById(R.id.text_more);
        progressBar = (ProgressBar) footerView.findViewById(R.id.load_progress_bar);
        moreText.setOnClickListener(this);
        listView.addFooterView(footerView);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        listView.setOnItemClickListener(this);
        refreshLayout.setChildView(listView);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_dark,
                android.R.color.holo_red_light, android.R.color.black);
        // "type" comes from newInstance. Without arguments, orderType keeps its current value,
        // which is 0 on a new fragment.
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderType = bundle.getInt("type");
            Log.i("contentType=", orderType + "");
        }
        // Starts from an empty list and page 1 each time the view is created, because loadOrders
        // appends to orders.
        orders = new ArrayList<>();
        page = 1;
        loadOrders(user.getId(), page, "all");
    }

    /**
     * Registers the four receivers on the attaching activity before calling super. Each receiver
     * object is created once and reused on later attaches.
     */
    @Override
    public void onAttach(Activity activity) {
        IntentFilter deleteFilter = new IntentFilter("com.all.DeleteReceiver");
        if (deleteReceiver == null) {
            deleteReceiver = new DeleteReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver, deleteFilter);
        IntentFilter refreshFilter = new IntentFilter("com.all.RefreshReceiver");
        if (refreshReceiver == null) {
            refreshReceiver = new RefreshReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, refreshFilter);
        IntentFilter commentFilter = new IntentFilter("com.all.CommentReceiver");
        if (commentReceiver == null) {
            commentReceiver = new CommentReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(commentReceiver, commentFilter);
        IntentFilter payRefFilter = new IntentFilter("com.all.PayRefReceiver");
        if (payRefReceiver == null) {
            payRefReceiver = new PayRefReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(payRefReceiver, payRefFilter);
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // Unregisters all four receivers. Any exception is printed, and super.onDestroy still
        // runs.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payRefReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    //正在加载中...
    private void loadOrders(int sid, int page, String type) {
        // Asks the host to show its progress dialog. Every outcome below, including success
        // through handler code 1, sends the matching close action.
        Intent intent = new Intent("com.MyOrderActivity.ShowDialogReceiver");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // A new request clears the end-of-data flag. It is set again only if this request fails
        // past page 1.
        noMoreData = false;

        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("type", type);
        // The page number is sent under the key "limit", and type is always "all" from the callers
        // in this class.
        params.put("limit", page);
        params.put("action", "get_myorder");
        httpClient.post(serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response bytes are decoded with the platform default charset.
                String str = new String(responseBody);
                Log.i("str=", str);
                if (str != null) {
                    try {
                        JSONObject root = new JSONObject(str);
                        String code = root.getString("code");
                        // Each field is read with getInt or getString, which throw JSONException
                        // when a key is missing. Orders parsed before the item that failed remain
                        // in the list.
                        if (code.equals("success")) {
                            JSONArray arrays = root.getJSONArray("data");
                            for (int i = 0; i < arrays.length(); i++) {
                                JSONObject obj = arrays.getJSONObject(i);
                                AllStudentOrder order = new AllStudentOrder();
                                order.setSoid(obj.getInt("soid"));
                                order.setSid(obj.getInt("sid"));
                                order.setTid(obj.getInt("tid"));
                                order.setStudents(obj.getInt("students"));
                                order.setProcessStatus(obj.getInt("processStatus"));
                                order.setPayType(obj.getInt("payType"));
                                order.setOrderNo(obj.getString("orderNo"));
                                order.setTeacherName(obj.getString("teacherName"));
                                order.setWorkYears(obj.getString("workYears"));
                                order.setTeacherSex(obj.getString("teacherSex"));
                                order.setTeacherLicence(obj.getString("teacherLicence"));
                                order.setTeacherIcon(obj.getString("teacherIcon"));
                                order.setOrderTime(obj.getString("orderTime"));
                                order.setOrderSubject(obj.getString("orderSubject"));
                                order.setOrderPrice(obj.getString("orderPrice"));
                                order.setSotime(obj.getString("sotime"));
                                order.setStatus(obj.getString("status"));
                                order.setPayString(obj.getString("payString"));
                                orders.add(order);
                            }
                            // The handler then builds or updates the adapter. This callback only
                            // appends to orders.
                            Message msg = Message.obtain(handler, 1);
                            handler.sendMessage(msg);
                        } else if (code.equals("failure")) {
                            //关闭ProgressDialog
                            Intent intent = new Intent("com.MyOrderActivity.CloseDialogReceiver");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            // A "failure" code on page 1 leaves the list empty and clears the
                            // footer text. On a later page it is read as the end of the data.
                            if (AllOrderFragment.this.page == 1) {
                                refreshLayout.setRefreshing(false);
                                moreText.setText("");
                            } else {
                                // Example: loadNextPage moved page from 2 to 3, and the server
                                // answered "failure". Page returns to 2, and the next load-more
                                // shows the end message instead of requesting page 3.
                                noMoreData = true;
                                AllOrderFragment.this.page--;
                                progressBar.setVisibility(View.GONE);
                                refreshLayout.setLoading(false);
                            }
                        }
                    } catch (JSONException e) {
                        //关闭ProgressDialog
                        Intent intent = new Intent("com.MyOrderActivity.CloseDialogReceiver");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        // A parse error past page 1 rolls page back, so the same page is requested
                        // again on the next load-more, and the footer text comes back.
                        if (AllOrderFragment.this.page > 1) {
                            AllOrderFragment.this.page--;
                            moreText.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                        // Both spinners are stopped because the failed request may have come from
                        // either a refresh or a load-more.
                        refreshLayout.setLoading(false);
                        refreshLayout.setRefreshing(false);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Returns when the fragment is no longer attached, because the Toast needs an
                // activity.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                //关闭ProgressDialog
                Intent intent = new Intent("com.MyOrderActivity.CloseDialogReceiver");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // Same rollback as for a parse error: the page counter returns to the last page
                // actually shown.
                if (AllOrderFragment.this.page > 1) {
                    AllOrderFragment.this.page--;
                    moreText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    //关闭订单
    private void closeOrder(int sid, int soid) {
        // Sends the student id, the order id and the action "close" to the same endpoint used for
        // listing.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("soid", soid);
        params.put("action", "close");
        httpClient.post(serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                if (str != null) {
                    try {
                        JSONObject root = new JSONObject(str);
                        String code = root.getString("code");
                        // On success, code 3 removes the order whose soid equals selectedOrderId.
                        // That is the id stored by DeleteReceiver before code 2 started this call.
                        if (code.equals("success")) {
                            Message msg = Message.obtain(handler, 3);
                            handler.sendMessage(msg);
                        } else if (code.equals("failure")) {
                            //关闭ProgressDialog
                            Intent intent = new Intent("com.MyOrderActivity.CloseDialogReceiver");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure leaves the list unchanged and only stops the spinners.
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

    @Override
    public void loadData() {
        // Stores this fragment's orderType as the host activity's static showIndex.
        MyOrderActivity.showIndex = orderType;
        Log.i("showIndex", MyOrderActivity.showIndex + "");
    }

    public static AllOrderFragment newInstance(int type) {

        // The type is passed through the arguments Bundle, and onViewCreated reads it back into
        // orderType.
        Bundle args = new Bundle();
        args.putInt("type", type);
        AllOrderFragment fragment = new AllOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLoad() {
        loadNextPage();
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    private void loadNextPage() {
        // Once the server has reported no more data, the footer shows a final message and is
        // disabled until refreshList enables it again.
        if (noMoreData) {
            moreText.setText("数据已加载完毕");
            moreText.setVisibility(View.VISIBLE);
            moreText.setEnabled(false);
        } else {
            // The page is incremented before the request. Failure paths in loadOrders decrement
            // it, so the counter always matches the last page loaded.
            page++;
            moreText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            loadOrders(user.getId(), page, "all");
        }
    }

    public void refreshList() {
        // Resetting page to 1 makes handler code 1 build a new adapter instead of appending to the
        // old one.
        page = 1;
        moreText.setEnabled(true);
        moreText.setText("加载更多");
        // The adapter gets the new empty list right away, so old rows disappear before the reload
        // finishes.
        orders = new ArrayList<>();
        if (adapter != null) {
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
            if (orders.size() < 10) {
                moreText.setVisibility(View.GONE);
            }
        }
        loadOrders(user.getId(), page, "all");
        // The footer text is shown again here. When page 1 arrives with fewer than 10 orders,
        // handler code 1 hides it.
        moreText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        refreshLayout.setLoading(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_more:
                loadNextPage();
                break;
            default:
                break;
        }
    }

    /**
     * Only reads the soid and posts code 2. The server close and the list update happen later
     * through the handler.
     */
    public class DeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.all.DeleteReceiver")) {
                    Bundle bundle = intent.getExtras();
                    // If the intent carries no extras, bundle is null here. The exception is
                    // caught below, so no message is posted.
                    selectedOrderId = bundle.getInt("soid");
                    Log.i("soid=", selectedOrderId + "");
                    Log.i("contentType=", orderType + "");
                    Log.i("showIndex=", MyOrderActivity.showIndex + "");
                    Message msg = Message.obtain(handler, 2);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the order from the local list through code 3 without calling the server.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.all.RefreshReceiver")) {
                    Log.i("RefreshReceiver", "all");
                    Bundle bundle = intent.getExtras();
                    selectedOrderId = bundle.getInt("soid");
                    Log.i("soid=", selectedOrderId + "");
                    Message msg = Message.obtain(handler, 3);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the matching order with process status 4 through handler code 4.
     */
    public class CommentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.all.CommentReceiver")) {
                    Log.i("CommentReceiver", "all");
                    Bundle bundle = intent.getExtras();
                    selectedOrderId = bundle.getInt("soid");
                    Log.i("soid=", selectedOrderId + "");
                    Message msg = Message.obtain(handler, 4);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The soid is stored but is not used by code 5, which reloads the whole list from page 1.
     */
    public class PayRefReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.all.PayRefReceiver")) {
                    Log.i("PayRefReceiver", "all");
                    Bundle bundle = intent.getExtras();
                    selectedOrderId = bundle.getInt("soid");
                    Log.i("soid=", selectedOrderId + "");
                    Message msg = Message.obtain(handler, 5);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
