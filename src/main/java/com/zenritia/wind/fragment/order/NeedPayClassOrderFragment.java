/*
 * Shows a student's class orders of type "needConfirm" in a paged list fetched from the remote
 * service, with pull-to-refresh, pull-up or tap-to-load-more, and removal of orders announced by
 * local broadcasts. loadOrders posts a request, parses the JSON "data" array into orders and sends
 * message 1 to handler, which builds the adapter for page 1 or refreshes it for later pages.
 * DeleteReceiver stores an order id in soid and sends message 2, so handler calls closeOrder; on a
 * "success" reply that sends message 3, which removes the matching order. RefreshReceiver sends
 * message 3 directly. page, allLoaded, soid and orders are shared between the network callbacks,
 * the receivers and handler, and onViewCreated needs the activity intent to carry a User.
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
import com.zenritia.wind.adapter.NeedPayClassOrderAdapter;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.LazyLoadFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeedPayClassOrderFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener {

    /**
     * Pulling down triggers onRefresh and pulling up triggers onLoad; the list is linked to it by
     * setChildView in onViewCreated.
     */
    RefreshLayout refreshLayout;
    ListView listView;
    View footerView;
    /**
     * 1-based page number sent as "limit"; loadNextPage raises it before requesting, and a failed
     * request lowers it again.
     */
    int page = 1;
    /**
     * Set only when the server answers "failure" for a page above 1; each loadOrders call resets
     * it to false.
     */
    boolean allLoaded;
    private View rootView;
    public User user;
    private Context context;
    private Activity activity;
    private int contentType;
    private TextView moreText;
    private ProgressBar loadProgress;
    private ArrayList<AllStudentOrder> orders;
    private NeedPayClassOrderAdapter adapter;
    private String serviceUrl = "http://www.lessons.example/LeCaService/DoGetStudentClassOrder";  //学生订单获取服务器地址
    private DeleteReceiver deleteReceiver;
    /**
     * Order id taken from the latest broadcast and read later by handler cases 2 and 3, so a newer
     * broadcast overwrites an earlier one.
     */
    int soid = 0;
    private RefreshReceiver refreshReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and reused, so a view recreated from the back stack keeps
        // its widgets instead of being inflated again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_needpay_class_order,
                    container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Precondition: the hosting activity's intent must carry a serializable User under "user",
        // because user.getId() is called below.
        user = (User) getActivity().getIntent().getSerializableExtra("user");
        activity = getActivity();
        context = getContext();
        listView = (ListView) view.findViewById(R.id.fragment_content_listview);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.fragment_content_swipe_container);

        // When rootView is reused, the list still holds the old footer, so removing it first keeps
        // exactly one footer.
        if (footerView != null) listView.removeFooterView(footerView);
        footerView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more, null);
        moreText = (TextView) footerView.findViewById(R.id.text_more);
        loadProgress = (ProgressBar) footerView.findViewById(R.id.load_progress_bar);
        moreText.setOnClickListener(this);
        listView.addFooterView(footerView);//添加列表底部布局

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        listView.setOnItemClickListener(this);
        refreshLayout.setChildView(listView);//将listView和swiplayout 进行联动，上拉下拉上滑下滑，二个均可以。
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_dark,
                android.R.color.holo_red_light, android.R.color.black);

        //获取传递的类型信息
        Bundle extras = getArguments();
        if (extras != null) {
            // Without arguments contentType stays 0; newInstance is the path that stores "type".
            contentType = extras.getInt("type");
            Log.i("contentType=", contentType + "");
        }
        page = 1;
        // A fresh list is needed because loadOrders appends to orders and page 1 builds a new
        // adapter around this instance.
        orders = new ArrayList<AllStudentOrder>();
        loadOrders(user.getId(), page, "needConfirm");
    }

    @Override
    public void onAttach(Activity activity) {
        /*注册监听取消订单的广播,收到广播时，执行取消订单的方法*/
        IntentFilter deleteFilter = new IntentFilter("com.needpay.class.DeleteReceiver");
        if (deleteReceiver == null) {
            deleteReceiver = new DeleteReceiver();
        }
        // Receivers are registered on attach, before any view exists, so a broadcast can arrive
        // before onViewCreated has set up the list or user.
        LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver, deleteFilter);

        /*注册监听刷新的广播,收到广播时，从列表中移除对应订单*/
        IntentFilter refreshFilter = new IntentFilter("com.needpay.class.RefreshReceiver");
        if (refreshReceiver == null) {
            refreshReceiver = new RefreshReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, refreshFilter);

        super.onAttach(activity);
    }

    //注销广播接收器
    @Override
    public void onDestroy() {
        try {
            // Unregistering can throw if a receiver was never registered, so it is wrapped and
            // only logged.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    //处理订单加载、取消订单和移除订单的消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Page 1 replaces the adapter, which drops any earlier list. Fewer than 10
                    // returned orders hides the "more" text, for example 7 orders after the first
                    // load.
                    if (page == 1) {
                        adapter = new NeedPayClassOrderAdapter(getActivity(), getContext(), orders, contentType, user);
                        listView.setAdapter(adapter);
                        if (orders.size() < 10) {
                            moreText.setVisibility(View.GONE);
                        }
                        //结束刷新状态,相当于关闭下拉刷新
                        refreshLayout.setRefreshing(false);
                    } else {
                        // orders is the same list the adapter already holds, with the new page
                        // appended, so notifying is enough. Passing it again keeps the adapter's
                        // reference current.
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                        moreText.setVisibility(View.VISIBLE);
                        loadProgress.setVisibility(View.GONE);
                        //结束加载状态,相当于关闭上拉更多状态
                        refreshLayout.setLoading(false);
                    }
                    break;
                case 2:
                    Log.i("h=", "关闭订单");
                    closeOrder(user.getId(), soid);
                    break;
                case 3:
                    if (orders != null && orders.size() > 0) {
                        // Only the first order whose soid matches is removed. If none matches, the
                        // list is unchanged but the adapter is still notified.
                        for (int i = 0; i < orders.size(); i++) {
                            if (orders.get(i).getSoid() == soid) {
                                orders.remove(i);
                                break;
                            }
                        }
                    }
                    if (adapter != null) {
                        //订单更新以后，需要通知适配器更新相关信息
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                    }
                    // After a removal leaves fewer than 10 orders, for example 10 down to 9, the
                    // "more" text is hidden.
                    if (orders.size() < 10) {
                        moreText.setVisibility(View.GONE);
                    }
                    //结束刷新状态,相当于关闭下拉刷新
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };


    //加载订单数据
    private void loadOrders(int sid, int page, String type) {
        // Cleared here so that a later page can be requested after a refresh or retry.
        allLoaded = false;
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);   //学生id
        params.put("type", type);
        // The server receives the page number under "limit", not a row count.
        params.put("limit", page);  //当前页码
        params.put("action", "get_myclassorder");
        client.post(serviceUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Decoded with the platform default charset, and the resulting String is never
                // null, so the check below always passes.
                String json = new String(bytes);
                if (json != null) {
                    try {
                        JSONObject object = new JSONObject(json);
                        // Replies with a code other than "success" or "failure" change nothing in
                        // the list or the indicators.
                        if (object.getString("code").equals("success")) {
                            JSONArray array = object.getJSONArray("data");
                            for (int j = 0; j < array.length(); j++) {
                                // Each getInt or getString throws JSONException on a missing key.
                                // That stops parsing at that item, keeps the items already
                                // appended, and skips message 1.
                                JSONObject orderObject = array.getJSONObject(j);
                                AllStudentOrder order = new AllStudentOrder();
                                order.setSoid(orderObject.getInt("soid"));
                                order.setSid(orderObject.getInt("sid"));
                                order.setTid(orderObject.getInt("tid"));
                                order.setStudents(orderObject.getInt("students"));
                                order.setProcessStatus(orderObject.getInt("processStatus"));
                                order.setPayType(orderObject.getInt("payType"));
                                order.setOrderNo(orderObject.getString("orderNo"));
                                order.setTeacherName(orderObject.getString("teacherName"));
                                order.setWorkYears(orderObject.getString("workYears"));
                                order.setTeacherSex(orderObject.getString("teacherSex"));
                                order.setTeacherLicence(orderObject.getString("teacherLicence"));
                                order.setTeacherIcon(orderObject.getString("teacherIcon"));
                                order.setOrderTime(orderObject.getString("orderTime"));
                                order.setOrderSubject(orderObject.getString("orderSubject"));
                                order.setOrderPrice(orderObject.getString("orderPrice"));
                                order.setSotime(orderObject.getString("sotime"));
                                order.setStatus(orderObject.getString("status"));
                                order.setPayString(orderObject.getString("payString"));
                                orders.add(order);
                            }
                            Message message = Message.obtain(handler, 1);
                            handler.sendMessage(message);
                        } else if (object.getString("code").equals("failure")) {
                            // For page 1 a "failure" ends the pull-down indicator and blanks the
                            // footer text. For later pages it marks the end of the data, which
                            // loadNextPage then reports.
                            if (NeedPayClassOrderFragment.this.page == 1) {
                                refreshLayout.setRefreshing(false);
                                moreText.setText("");
                            } else {
                                allLoaded = true;  //标记数据已上拉加载完毕
                                loadProgress.setVisibility(View.GONE);
                                //结束加载状态,相当于关闭上拉更多状态
                                refreshLayout.setLoading(false);
                            }
                        }

                    } catch (JSONException e) {
                        refreshLayout.setLoading(false);
                        refreshLayout.setRefreshing(false);
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Once the fragment is detached, no toast or view update is attempted.
                if (NeedPayClassOrderFragment.this.getActivity() == null) return;
                Toast.makeText(NeedPayClassOrderFragment.this.getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                // Rolling back lets the next load retry the same page. For example, page 3 fails
                // and becomes 2, then the next pull-up raises it to 3 again.
                if (NeedPayClassOrderFragment.this.page > 1) {
                    NeedPayClassOrderFragment.this.page--;
                    moreText.setVisibility(View.VISIBLE);
                    loadProgress.setVisibility(View.GONE);
                }
                //结束加载状态,相当于关闭上拉更多状态
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }



    /*关闭订单*/
    private void closeOrder(int id, int soid) {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Reuses the same service address as loading but with action "close", identifying the
        // order by soid and the student by sid.
        params.put("sid", id);
        params.put("soid", soid);
        params.put("action", "close");
        client.post(serviceUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                if (json != null) {
                    try {
                        JSONObject object = new JSONObject(json);
                        if (object.getString("code").equals("success")) {
                            // The order is removed from the list only after the server confirms,
                            // using the soid field as it is when message 3 is handled.
                            Message message = Message.obtain(handler, 3);
                            handler.sendMessage(message);
                        } else if (object.getString("code").equals("failure")) {
                            // A "failure" removes nothing and sends only this local broadcast
                            // action.
                            Intent intent = new Intent("com.MyClassActivity.CloseDialogReceiver");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (NeedPayClassOrderFragment.this.getActivity() == null) return;
                Toast.makeText(NeedPayClassOrderFragment.this.getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                //结束加载状态,相当于关闭上拉更多状态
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
        // Records this fragment's type in the static MyClassActivity.defaultTab, shared with the
        // activity.
        MyClassActivity.defaultTab = contentType;
        Log.i("showIndex", MyClassActivity.defaultTab + "");
    }

    /**
     * The "type" stored here becomes contentType in onViewCreated and is passed to the adapter.
     */
    public static NeedPayClassOrderFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        NeedPayClassOrderFragment fragment = new NeedPayClassOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLoad() {
        loadNextPage();//上拉加载更多数据
    }

    @Override
    public void onRefresh() {
        refreshOrders();
    }

    /**
     * page is raised even when nothing is requested. For example, page 3 answers "failure" and
     * sets allLoaded, then the next pull-up makes page 4 and only shows the end text with the
     * footer disabled. refreshOrders later resets page to 1 and re-enables the footer.
     */
    private void loadNextPage() {
        page++;
        if (allLoaded) {
            moreText.setText("数据已加载完毕");
            moreText.setVisibility(View.VISIBLE);
            moreText.setEnabled(false);
        } else {
            moreText.setVisibility(View.GONE);
            loadProgress.setVisibility(View.VISIBLE);
            loadOrders(user.getId(), page, "needConfirm");
        }
    }

    //页面刷新的方法，刷新后要重新进行网络请求进行刷新，注意刷新后显示的页面为第一页。
    public void refreshOrders() {
        // Resets paging and re-enables the footer that loadNextPage disables once everything has
        // loaded.
        page = 1;
        moreText.setEnabled(true);
        moreText.setText("加载更多");
        orders = new ArrayList<AllStudentOrder>();
        // The new list is always empty here, so the footer is hidden until the response arrives.
        if (adapter != null) {
            //订单更新以后，需要通知适配器更新相关信息
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
            if (orders.size() < 10) {
                moreText.setVisibility(View.GONE);
            }
        }
        // The request is asynchronous, so the lines below run before any reply and show the "more"
        // text again. On a page-1 reply, handler creates a new adapter.
        loadOrders(user.getId(), page, "needConfirm");
        moreText.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.GONE);
        //结束加载状态,相当于关闭上拉更多状态
        refreshLayout.setLoading(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the footer text follows the same path as a pull-up.
            case R.id.text_more:
                loadNextPage();
                break;
        }
    }

    /*
     * 自定义一个广播接收器监听取消订单时的广播操作
     * 收到广播时，执行取消订单的方法
     */
    public class DeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extras bundle throws, and the catch below swallows it. A missing
                // "soid" gives 0.
                if (intent.getAction().equals("com.needpay.class.DeleteReceiver")) {
                    soid = intent.getExtras().getInt("soid");
                    Log.i("soid=", soid + "");
                    Log.i("contentType=", contentType + "");
                    Log.i("showIndex=", MyClassActivity.defaultTab + "");
                    // Closing is handed to handler so closeOrder starts from its message handling
                    // rather than from the receiver.
                    Message message = Message.obtain(handler, 2);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //自定义一个广播接收器监听刷新fragment的广播操作，从列表中移除对应订单
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.needpay.class.RefreshReceiver")) {
                    Log.i("RefreshReceiver", "needpay");
                    // Unlike DeleteReceiver, nothing is sent to the server here; message 3 only
                    // removes the order from the local list.
                    soid = intent.getExtras().getInt("soid");
                    Log.i("soid=", soid + "");
                    Message message = Message.obtain(handler, 3);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
