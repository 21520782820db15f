/*
 * Shows a paged list of the current student's orders of type "needComment", fetched by POST from a
 * service and shown through OrderAdapter2 in a ListView with pull-to-refresh and a footer "more"
 * control. Each network callback appends parsed orders to orderList and posts a message to the
 * shared handler, which builds the adapter for page 1 or refreshes it for later pages. Two local
 * broadcast receivers, registered in onAttach and unregistered in onDestroy, store an order id in
 * currentOrderId. They then post message 2, which closes the order on the server and reloads
 * through message 3, or message 4, which drops that order from the list locally. pageIndex and
 * noMoreData are shared by every load path and are rolled back when a later page fails.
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

import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.activity.MyOrderActivity;
import com.zenritia.wind.adapter.OrderAdapter2;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.BaseFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeedCommentOrderFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,AdapterView.OnItemClickListener,RefreshLayout.OnLoadListener {
    private Context context;
    private Activity activity;
    private OrderAdapter2 orderAdapter;
    /**
     * Read from the hosting activity's "user" intent extra in onViewCreated; its id is sent as
     * "sid" in every request, so the activity must supply it before the first load.
     */
    public User user;
    /**
     * Grows across pages as each response appends to it, and is replaced by a new empty list on
     * reload; the adapter is handed this same list.
     */
    private ArrayList<AllStudentOrder> orderList;
    ListView listView;
    RefreshLayout refreshLayout;
    /**
     * Footer row holding the "more" text and the progress bar; it is inflated again each time the
     * view is created.
     */
    View moreView;
    private TextView moreText;
    private ProgressBar loadProgressBar;
    /**
     * 1-based page number sent to the server under "limit"; it is advanced before a next-page
     * request and stepped back when that page fails.
     */
    int pageIndex = 1;
    /**
     * Set only when a later page answers "failure", and cleared at the start of every request, so
     * the footer shows its end-of-data state until the next load.
     */
    boolean noMoreData;
    /**
     * Taken from the "type" argument; passed to the adapter and copied into
     * MyOrderActivity.showIndex by loadData.
     */
    private int contentType;
    private DeleteReceiver deleteReceiver;
    private CommentReceiver commentReceiver;
    private View rootView;
    private String serverUrl="http://service.example/StudentService/DoGetStudentOrder";

    /**
     * Carries the order id ("soid") from a broadcast receiver to the handler case that acts on it.
     */
    int currentOrderId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout is cached, so a recreated view returns the same rootView and its
        // existing ListView instead of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.fragment_needcomment_order, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        user = (User) getActivity().getIntent()
                .getSerializableExtra(
                        "user");
        activity=getActivity();
        context=getContext();
        listView = (ListView) view.findViewById(R.id.fragment_content_listview);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.fragment_content_swipe_container);
        // With a cached rootView the ListView still has the footer from the last onViewCreated, so
        // the old footer is removed before a new one is added, keeping exactly one footer.
        if (moreView != null) listView.removeFooterView(moreView);
        moreView = getActivity().getLayoutInflater().inflate(
                R.layout.list_item_more, null);
        moreText = (TextView) moreView.findViewById(R.id.text_more);
        loadProgressBar=(ProgressBar) moreView.findViewById(R.id.load_progress_bar);
        moreText.setOnClickListener(this);
        listView.addFooterView(moreView);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        listView.setOnItemClickListener(this);
        refreshLayout.setChildView(listView);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_dark,
                android.R.color.holo_red_light, android.R.color.black);
        // Arguments come from newInstance; without them contentType stays 0.
        Bundle args = getArguments();

        if (args != null) {
            contentType = args.getInt("type");
            Log.i("contentType=", "" + contentType);

        }

        // A fresh list and page 1 make the first load start from an empty list; the handler then
        // creates the adapter because pageIndex is 1.
        orderList = new ArrayList<AllStudentOrder>();
        pageIndex = 1;

        requestOrders(user.getId(),pageIndex,"needComment");

    }

    @Override
    public void onAttach(Activity activity) {
        // Receivers are created once and reused, so attaching again registers the same instances
        // with the application-wide LocalBroadcastManager.
        IntentFilter deleteFilter = new IntentFilter(
                "com.needcomment.DeleteReceiver");
        if (deleteReceiver == null) {
            deleteReceiver = new DeleteReceiver();

        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver, deleteFilter);

        IntentFilter commentFilter = new IntentFilter(
                "com.needcomment.CommentReceiver");
        if (commentReceiver == null) {
            commentReceiver = new CommentReceiver();

        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(commentReceiver, commentFilter);
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {

        // Unregistering is wrapped so that any exception here still lets super.onDestroy() run.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    public class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction()
                        .equals("com.needcomment.DeleteReceiver")) {
                    // The order id comes from the "soid" extra; the close request is not sent here
                    // but through message 2 on the shared handler.
                    currentOrderId = intent.getExtras().getInt("soid");
                    Log.i("soid=", "" + currentOrderId);
                    Log.i("contentType=", "" + contentType);
                    Log.i("showIndex=", "" + MyOrderActivity.showIndex);

                    Message msg= Message.obtain(handler, 2);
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
                if (intent.getAction()
                        .equals("com.needcomment.CommentReceiver")) {
                    // Message 4 only removes the matching order from the local list; no server
                    // call is made.
                    currentOrderId = intent.getExtras().getInt("soid");
                    Log.i("soid=", "" + currentOrderId);

                    Message msg= Message.obtain(handler, 4);
                    handler.sendMessage(msg);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {

        }
    }

    @Override
    public void loadData() {
        // Publishes this fragment's type as the activity's current index, in a static field shared
        // by all fragments of the activity.
        MyOrderActivity.showIndex = contentType;
        Log.i("showIndex", "" + MyOrderActivity.showIndex);

    }

    /**
     * The type is stored under "type", the key onViewCreated reads back into contentType.
     */
    public static NeedCommentOrderFragment newInstance(int type) {
        NeedCommentOrderFragment myFragment = new NeedCommentOrderFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        myFragment.setArguments(bundle);

        return myFragment;
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
    @Override
    public void onClick(View v)
    {
        // Only the footer's "more" text has this fragment as its click listener.
        switch (v.getId())
        {
            //点击更多按钮加载数据
            case R.id.text_more:
                loadNextPage();
                break;

        }
    }
    /*
       * 获取更多数据
       */
    private void loadNextPage() {
        // Once noMoreData is set, the footer shows the end-of-data text and is disabled, and no
        // request is sent. Otherwise the page is advanced first and the footer swaps its text for
        // the spinner. For example, from page 2 a click requests page 3; if the server answers
        // "failure", pageIndex returns to 2 and noMoreData becomes true, so the next click just
        // shows the end text.
        if (noMoreData) {
            moreText.setText("数据已加载完毕");
            moreText.setVisibility(View.VISIBLE);
            moreText.setEnabled(false);
        }
        else {
            pageIndex++;
            moreText.setVisibility(View.GONE);
            loadProgressBar.setVisibility(View.VISIBLE);
            requestOrders(user.getId(),pageIndex,"needComment");

        }
    }
    @Override
    public void onLoad() {
        // Pull-up loading from RefreshLayout takes the same path as a footer click.
        loadNextPage();
    }

    @Override
    public void onRefresh() {
        reloadOrders();
    }
    /**
     * Replaces the list instead of clearing it and gives the empty list to the adapter at once, so
     * old rows vanish before page 1 arrives; the footer text is re-enabled after any earlier
     * end-of-data state.
     */
    public void reloadOrders() {
        // 重置上拉更多界面
        pageIndex = 1;
        moreText.setEnabled(true);
        moreText.setText("加载更多");
        orderList = new ArrayList<AllStudentOrder>();
        if (orderAdapter != null) {
            orderAdapter.setOrders(orderList);
            orderAdapter.notifyDataSetChanged();
            // 当页面容量大于等于10时，才显示更多按钮
            if (orderList.size() < 10) {
                moreText.setVisibility(View.GONE);
            }
        }
        // This is a page 1 request, so its message 1 builds a new adapter over the new orderList.
        requestOrders(user.getId(),pageIndex,"needComment");
        moreText.setVisibility(View.VISIBLE);
        loadProgressBar.setVisibility(View.GONE);
        refreshLayout.setLoading(false);
    }
    //获取订单数据
    private void requestOrders(int sid,int limit, String type) {
        // Cleared for every request, so only a "failure" answer on a later page can set it again.
        noMoreData=false;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("type",type);
        // The page number travels under the "limit" key, together with sid, the order type and the
        // "get_myorder" action.
        params.put("limit", limit);
        params.put("action", "get_myorder");
        client.post(serverUrl, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response)  {
                        // The body is decoded with the platform default charset before being
                        // parsed as a JSON object with a "code" field.
                        String result = new String(response);
                        if (result != null) {

                            try {

                                JSONObject jsonObject = new JSONObject(result);

                                // On "success" each element of "data" becomes one AllStudentOrder
                                // appended to orderList. A missing or mistyped key throws
                                // JSONException, which goes to the catch below, and orders parsed
                                // before it stay in the list.
                                if (jsonObject.getString("code").equals("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject orderObject = jsonArray.getJSONObject(i);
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
                                        orderList.add(order);

                                    }
                                    // Message 1 is posted even when "data" is empty, and the
                                    // handler updates the list views.
                                    Message msg= Message.obtain(handler, 1);
                                    handler.sendMessage(msg);
                                }
                                else if (jsonObject.getString("code").equals("failure")) {
                                    // "failure" on page 1 means there are no orders, so the
                                    // refresh spinner stops and the footer text is blanked. On a
                                    // later page it marks the end of the data and steps the page
                                    // back; for example, 3 becomes 2.
                                    if(pageIndex==1) {
                                        refreshLayout.setRefreshing(false);
                                        moreText.setText("");
                                    }
                                    else
                                    {
                                        noMoreData=true;
                                        pageIndex--;
                                        loadProgressBar.setVisibility(View.GONE);
                                        refreshLayout.setLoading(false);
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse error on a later page undoes its page advance and
                                // restores the footer text. Both loading indicators stop in every
                                // case.
                                if (pageIndex > 1) {
                                    pageIndex--;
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
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        // A callback that arrives after the fragment has left its activity returns
                        // here, before the Toast and the view updates.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "网络链接失败，请查看网络设置",
                                Toast.LENGTH_SHORT).show();
                        if (pageIndex > 1) {
                            pageIndex--;
                            moreText.setVisibility(View.VISIBLE);
                            loadProgressBar.setVisibility(View.GONE);
                        }
                        refreshLayout.setLoading(false);
                        refreshLayout.setRefreshing(false);
                    }
                });

    }

    /**
     * Sends the "close" action for one order to the same service URL. Only a "success" answer
     * acts: message 3 then reloads the list from page 1. A "failure" answer or a parse error
     * changes nothing on screen.
     */
    private void closeOrder(int sid,int soid) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("soid", soid);
        params.put("action", "close");

        client.post(serverUrl, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response)  {
                        String result = new String(response);
                        if (result != null) {

                            try {

                                JSONObject jsonObject = new JSONObject(result);

                                if (jsonObject.getString("code").equals("success")) {
                                    Message msg= Message.obtain(handler, 3);
                                    handler.sendMessage(msg);

                                }
                                else if (jsonObject.getString("code").equals("failure")) {


                                }
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "网络链接失败，请查看网络设置",
                                Toast.LENGTH_SHORT).show();
                        // After a failed close, both loading indicators are stopped.
                        refreshLayout.setLoading(false);
                        refreshLayout.setRefreshing(false);
                    }
                });

    }
    /**
     * Runs every list update posted by the network callbacks and receivers: 1 shows loaded orders,
     * 2 starts a close, 3 reloads after a close, 4 removes an order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    // Page 1 gets a new adapter over orderList. Fewer than 10 orders is the
                    // threshold for hiding the "more" text.
                    if(pageIndex==1)
                    {
                        orderAdapter = new OrderAdapter2(getActivity(), getContext(), orderList,contentType,user);
                        listView.setAdapter(orderAdapter);
                        if(orderList.size()<10)
                        {
                            moreText.setVisibility(View.GONE);
                        }
                        refreshLayout.setRefreshing(false);

                    }
                    else
                    {
                        // For later pages orderList already holds the appended rows, so the
                        // existing adapter is given the list again and redrawn, and the footer
                        // returns from spinner to text.
                        orderAdapter.setOrders(orderList);
                        orderAdapter.notifyDataSetChanged();
                        moreText.setVisibility(View.VISIBLE);
                        loadProgressBar.setVisibility(View.GONE);
                        refreshLayout.setLoading(false);
                    }

                    break;


                case 2:

                    Log.i("h=","关闭订单");
                    // Sent by DeleteReceiver; the id it stored is closed on the server for the
                    // current user.
                    closeOrder(user.getId(),currentOrderId);

                    break;

                case 3:
                {
                    // Sent only after the server confirms a close, so the list is fetched again
                    // from page 1.
                    reloadOrders();
                }
                break;


                case 4: // 删除项目

                    // Removes only the first order whose soid matches currentOrderId; if none
                    // match, the list is unchanged but is still redrawn.
                    if (orderList != null && orderList.size() > 0) {
                        for (int i = 0; i < orderList.size(); i++) {
                            if (orderList.get(i).getSoid() == currentOrderId) {
                                orderList.remove(i);
                                break;
                            }
                        }

                    }
                    if (orderAdapter!= null) {
                        orderAdapter.setOrders(orderList);
                        orderAdapter.notifyDataSetChanged();
                    }
                    // The same 10-row threshold as page 1 hides the "more" text once removals
                    // leave fewer rows.
                    if(orderList.size()<10)
                    {
                        moreText.setVisibility(View.GONE);
                    }

                    refreshLayout.setRefreshing(false);

                    break;


            }
        }
    };


}
