/*
 * Shows the student's class orders of type "needComment" in a paged list. Orders are fetched by
 * POST from the order service and parsed from JSON into AllStudentOrder objects that accumulate in
 * one shared list. Network callbacks and three local broadcast receivers funnel their UI work
 * through one Handler. Its numbered messages show a loaded page (1), close an order on the server
 * (2), reload from page one (3) or drop an order from the list (4). onAttach registers the
 * receivers, onViewCreated reads the user and tab type and starts the first load, and onDestroy
 * unregisters the receivers.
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

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.activity.MyClassActivity;
import com.zenritia.wind.adapter.OrderClassAdapter;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.LazyLoadFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three triggers load the next page: pull-to-refresh reloads through onRefresh, while scrolling to
 * the end (onLoad) and tapping the footer text (onClick) both go through loadMore.
 */
public class NeedCommentClassOrderFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener {
    /**
     * The receiver instances are kept in fields so the same objects can be unregistered in
     * onDestroy.
     */
    private DeleteReceiver deleteReceiver;
    private CommentReceiver commentReceiver;
    private RefReceiver refReceiver;
    private Activity activity;
    private Context context;

    private View rootView;
    private OrderClassAdapter adapter;
    /**
     * Every parsed page is appended here, so page 2 lands after page 1; refresh swaps in a new
     * empty list.
     */
    private ArrayList<AllStudentOrder> orders;
    private ProgressBar loadProgress;
    private TextView loadMoreText;
    public User user;
    /**
     * The footer survives a view rebuild, so onViewCreated can remove the old one before adding a
     * new one.
     */
    View footerView;
    RefreshLayout refreshLayout;
    ListView listView;
    /**
     * Set true when a later page answers "failure". It is reset to false at the start of every
     * loadOrders call.
     */
    boolean allLoaded;

    /**
     * Read from the "type" argument, defaulting to 0 without arguments. It is passed to the
     * adapter and published as MyClassActivity.defaultTab.
     */
    private int contentType;
    /**
     * One-based page counter, sent to the server under the key "limit".
     */
    int page = 1;// 程序默认初始化的时候加载的数据页数
    private String serviceUrl = "http://www.school.example/OrderService/DoGetStudentClassOrder";
    /**
     * Written by whichever receiver fired last and read by handler cases 2 and 4, so a newer
     * broadcast overwrites an older id before it is handled.
     */
    int orderId = 0;
    /**
     * 页面传输Hander，网络请求后更新UI使用的地方
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every UI change after a request or broadcast runs here, on the thread whose Looper
            // the Handler was created with.
            switch (msg.what) {
                case 1:
                    // On the first page a fresh adapter is built over the current list. On later
                    // pages the existing adapter is pointed at the grown list and redrawn.
                    if (page == 1) {
                        adapter = new OrderClassAdapter(getActivity(), getContext(), orders, contentType, user);
                        listView.setAdapter(adapter);
                        // Fewer than 10 orders on the first page hides the load-more footer; with
                        // 12 it stays visible.
                        if (orders.size() < 10) {
                            loadMoreText.setVisibility(View.GONE);
                        }
                        refreshLayout.setRefreshing(false);
                    } else {
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                        loadMoreText.setVisibility(View.VISIBLE);
                        loadProgress.setVisibility(View.GONE);
                        refreshLayout.setLoading(false);
                    }
                    break;
                case 2:
                    // 删除订单
                    Log.i("h=", "关闭订单");
                    // Asks the server to close the order whose id the DeleteReceiver just stored.
                    // Success later posts message 3 to reload.
                    closeOrder(user.getId(), orderId);
                    break;
                case 3:
                    refresh();
                    break;
                case 4:
                    // 从列表中移除该订单
                    if (orders != null && orders.size() > 0) {
                        for (int i = 0; i < orders.size(); i++) {
                            if (orders.get(i).getSoid() == orderId) {
                                orders.remove(i);
                                break;
                            }
                        }
                    }
                    if (adapter != null) {
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                    }

                    // After a removal leaves, for example, 9 orders, the load-more footer is
                    // hidden just as after a short first page.
                    if (orders.size() < 10) {
                        loadMoreText.setVisibility(View.GONE);
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once per fragment instance; later calls return the same view, which is why the
        // footer must be handled in onViewCreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_needcomment_class_order, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The user comes from the hosting activity's intent extra "user", and its id is sent with
        // every request below, so that extra must be present.
        user = (User) getActivity().getIntent().getSerializableExtra("user");
        activity = getActivity();
        context = getContext();
        listView = (ListView) view.findViewById(R.id.fragment_content_listview);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.fragment_content_swipe_container);
        // Removing the earlier footer keeps a reused ListView from collecting two footers.
        if (footerView != null) listView.removeFooterView(footerView);
        footerView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more, null);
        loadMoreText = (TextView) footerView.findViewById(R.id.text_more);
        loadProgress = (ProgressBar) footerView.findViewById(R.id.load_progress_bar);
        loadMoreText.setOnClickListener(this);
        listView.addFooterView(footerView);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        listView.setOnItemClickListener(this);
        refreshLayout.setChildView(listView);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_dark, android.R.color.holo_red_light, android.R.color.black);
        Bundle bundle = getArguments();
        if (bundle != null) {
            contentType = bundle.getInt("type");
            Log.i("contentType=", contentType + "");
        }

        // Starts every view creation from page 1 with an empty list, then requests the first page.
        page = 1;
        orders = new ArrayList<AllStudentOrder>();
        loadOrders(user.getId(), page, "needComment");

    }

    /**
     * Each receiver is created once and reused across attaches. All three listen only on the local
     * broadcast bus, under their own action strings.
     */
    @Override
    public void onAttach(Activity activity) {
        IntentFilter deleteFilter = new IntentFilter("com.needcomment.class.DeleteReceiver");
        if (deleteReceiver == null) {
            deleteReceiver = new DeleteReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver, deleteFilter);

        IntentFilter commentFilter = new IntentFilter("com.needcomment.class.CommentReceiver");
        if (commentReceiver == null) {
            commentReceiver = new CommentReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(commentReceiver, commentFilter);

        IntentFilter refFilter = new IntentFilter("com.needcomment.class.RefReceiver");
        if (refReceiver == null) {
            refReceiver = new RefReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(refReceiver, refFilter);
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // Any exception from unregistering is printed and does not stop super.onDestroy from
        // running.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // 加载数据
    private void loadOrders(int userId, int limit, final String type) {
        // Clearing the flag lets a refresh after reaching the end load pages again.
        allLoaded = false;

        AsyncHttpClient request = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", userId);
        params.put("type", type);
        // The page number travels under "limit", so page 2 is requested as limit=2.
        params.put("limit", limit);
        params.put("action", "get_myclassorder");
        request.post(serviceUrl, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String string = new String(responseBody);
                        if (string != null) {
                            try {
                                JSONObject json = new JSONObject(string);
                                // The reply is expected as an object whose "code" is "success"
                                // with a "data" array, or "failure".
                                if (json.getString("code").equals("success")) {
                                    JSONArray jsonArray = json.getJSONArray("data");
                                    // Every key read below is required; a missing one throws
                                    // JSONException partway through, leaving earlier orders of
                                    // this page in the list.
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

                                    // The list is displayed through message 1 rather than touched
                                    // here.
                                    Message msg = Message.obtain(handler, 1);
                                    handler.sendMessage(msg);
                                } else if (json.getString("code").equals("failure")) {
                                    // "failure" on the first page means there is nothing to show,
                                    // so the spinner stops and the footer text is blanked. On a
                                    // later page it marks the end of the data.
                                    if (page == 1) {
                                        refreshLayout.setRefreshing(false);
                                        loadMoreText.setText("");
                                    } else {
                                        allLoaded = true;
                                        loadProgress.setVisibility(View.GONE);
                                        refreshLayout.setLoading(false);
                                    }
                                }
                            } catch (JSONException e) {
                                // On malformed JSON both spinners are stopped and message 1 is
                                // never sent, so the adapter is not refreshed.
                                refreshLayout.setLoading(false);
                                refreshLayout.setRefreshing(false);
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A detached fragment has no activity, so nothing is shown or changed.
                        if (NeedCommentClassOrderFragment.this.getActivity() == null) return;
                        Toast.makeText(NeedCommentClassOrderFragment.this.getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                        // Rolls the counter back so the next load-more retries the same page. If
                        // page 3 fails, page returns to 2 and the next tap requests 3 again.
                        if (page > 1) {
                            page--;
                            loadMoreText.setVisibility(View.VISIBLE);
                            loadProgress.setVisibility(View.GONE);
                        }
                        refreshLayout.setLoading(false);
                        refreshLayout.setRefreshing(false);

                    }
                }

        );
    }

    // 关闭订单
    private void closeOrder(int userId, int orderId) {
        // Closing uses the same service URL with action "close". A "failure" reply is ignored, and
        // only success triggers a reload.
        AsyncHttpClient request = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", userId);
        params.put("soid", orderId);
        params.put("action", "close");

        request.post(serviceUrl, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String string = new String(responseBody);
                        if (string != null) {
                            try {
                                JSONObject json = new JSONObject(string);
                                if (json.getString("code").equals("success")) {
                                    Message msg = Message.obtain(handler, 3);
                                    handler.sendMessage(msg);
                                } else if (json.getString("code").equals("failure")) {

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Same detach guard as in loadOrders; the spinners are stopped so the list
                        // does not stay in a loading state.
                        if (NeedCommentClassOrderFragment.this.getActivity() == null) return;
                        Toast.makeText(NeedCommentClassOrderFragment.this.getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                        refreshLayout.setLoading(false);
                        refreshLayout.setRefreshing(false);
                    }
                }

        );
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
        // Records this fragment's tab type as the activity-wide default tab when the lazy loader
        // decides to load it.
        MyClassActivity.defaultTab = contentType;
        Log.i("showIndex", MyClassActivity.defaultTab + "");
    }

    /**
     * The type is stored in the arguments so it survives recreation and is read back in
     * onViewCreated.
     */
    public static NeedCommentClassOrderFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        NeedCommentClassOrderFragment fragment = new NeedCommentClassOrderFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onLoad() {
        loadMore();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        // Only the footer's text view is wired to this listener, in onViewCreated.
        switch (v.getId()) {
            case R.id.text_more:
                loadMore();
                break;
        }

    }

    private void loadMore() {
        // The page advances before the end check. After page 1 is shown, the first load-more
        // requests page 2.
        page++;
        if (allLoaded) {
            // Once the end is known, no request is sent; the footer shows the end message and is
            // disabled.
            loadMoreText.setText("数据已加载完毕");
            loadMoreText.setVisibility(View.VISIBLE);
            loadMoreText.setEnabled(false);
        } else {
            loadMoreText.setVisibility(View.GONE);
            loadProgress.setVisibility(View.VISIBLE);
            loadOrders(user.getId(), page, "needComment");
        }
    }

    /**
     * 刷新数据
     */
    public void refresh() {
        // Resets paging and re-enables the footer that loadMore may have disabled at the end of
        // the data.
        page = 1;
        loadMoreText.setEnabled(true);
        loadMoreText.setText("加载更多");
        // loadOrders appends into whatever list orders holds when its reply arrives, so the new
        // empty list receives the reloaded first page. The adapter is given it at once to clear
        // the screen.
        orders = new ArrayList<AllStudentOrder>();
        if (adapter != null) {
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
            if (orders.size() < 10) {
                loadMoreText.setVisibility(View.GONE);
            }
        }
        // The request is asynchronous, so the footer lines below run before any data arrives.
        // Handler case 1 hides the footer again if fewer than 10 orders come back.
        loadOrders(user.getId(), page, "needComment");
        loadMoreText.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.GONE);
        refreshLayout.setLoading(false);
    }

    public class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Each receiver checks its own action and reads the order id from the "soid"
                // extra. A missing extra throws, and the catch below only prints it.
                if (intent.getAction().equals("com.needcomment.class.DeleteReceiver")) {
                    orderId = intent.getExtras().getInt("soid");
                    Log.i("soid=", orderId + "");
                    Log.i("contentType=", contentType + "");
                    Log.i("showIndex=", MyClassActivity.defaultTab + "");
                    // Deletion is not done here. Message 2 makes the handler send the close
                    // request using the orderId just stored.
                    Message msg = Message.obtain(handler, 2);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public class CommentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.needcomment.class.CommentReceiver")) {
                    orderId = intent.getExtras().getInt("soid");
                    Log.i("soid=", orderId + "");
                    // Message 4 drops the order from the local list only, with no server call.
                    Message msg = Message.obtain(handler, 4);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public class RefReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.needcomment.class.RefReceiver")) {
                    orderId = intent.getExtras().getInt("soid");
                    Log.i("soid=", orderId + "");
                    Log.i("contentType=", contentType + "");
                    Log.i("showIndex=", MyClassActivity.defaultTab + "");
                    // Message 3 reloads the whole list from page 1 through refresh.
                    Message msg = Message.obtain(handler, 3);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
