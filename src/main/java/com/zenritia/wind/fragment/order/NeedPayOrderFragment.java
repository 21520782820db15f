/*
 * Shows a student's orders that still await payment as a paged list. It posts to the order
 * service, turns the JSON reply into AllStudentOrder objects and adds them to the shared orders
 * list. Pull-down refresh, pull-up loading, the footer's "more" text and three local broadcasts
 * drive loadOrders and closeOrder. Their network callbacks post numbered messages to a Handler,
 * which updates the adapter and footer on the main thread. The counter page, noMoreData,
 * selectedSoid and orders are state shared by the callbacks, the receivers and the handler.
 * Receivers are registered in onAttach and unregistered in onDestroy, and onViewCreated must bind
 * the views and read the user before any load runs.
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
import com.zenritia.wind.activity.MyOrderActivity;
import com.zenritia.wind.adapter.NeedPayOrderAdapter;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.LazyLoadFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待支付订单
 */
public class NeedPayOrderFragment extends LazyLoadFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener
{

    /**
     * Read from the host activity's intent extra "user" in onViewCreated; its id is sent as sid in
     * every request, so a missing extra makes the first getId call throw.
     */
    public User user;
    /**
     * Cached so that onCreateView hands back the same inflated view when the fragment's view is
     * created again.
     */
    private View rootView;
    /**
     * 上下文
     */
    private Context context;
    private Activity activity;

    /**
     * Each receiver is created once and reused; all three write selectedSoid and post to handler.
     */
    private RefreshReceiver refreshReceiver;
    private DeleteReceiver deleteReceiver;
    private PayRefReceiver payRefReceiver;
    /**
     * 下拉刷新
     */
    RefreshLayout refreshLayout;
    /**
     * 每个Fragment中的list
     */
    ListView listView;
    /**
     * 底部视图
     */
    View footerView;
    /**
     * 底部文字
     */
    private TextView moreText;
    /**
     * 进度条
     */
    private ProgressBar progressBar;
    /**
     * 数据适配器
     */
    private NeedPayOrderAdapter adapter;
    /**
     * 待支付订单列表
     */
    private ArrayList<AllStudentOrder> orders;

    /**
     * 当前页号
     */
    int page = 1;
    /**
     * 服务接口地址
     */
    private String url = "http://www.app.example/OrderService/DoGetStudentOrder";//DoGetStudentOrder
    /**
     * 数据是否全部加载完毕
     */
    boolean noMoreData;
    /**
     * 当前选中要关闭的订单
     */
    int selectedSoid = 0;

    /**
     * Read from the "type" argument set by newInstance; it stays 0 without arguments, is passed to
     * the adapter and is copied into MyOrderActivity.showIndex by loadData.
     */
    private int contentType;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate only on the first call so a later call reuses the existing view and its list.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_needpay_order, container, false);
        }
        return rootView;
    }

    /**
     * 视图创建完毕后，进行界面初始化
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The cast expects the activity's intent to carry a Serializable User under "user".
        user = (User) getActivity().getIntent().getSerializableExtra("user");

        //设置上下文环境
        activity = getActivity();
        context = getContext();

        //上拉下拉列表
        listView = (ListView) view.findViewById(R.id.fragment_content_listview);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.fragment_content_swipe_container);

        //加载底部视图
        if (footerView != null)
        {
            // The cached root view keeps the same ListView, so the old footer must be removed
            // first or a second footer would be added.
            listView.removeFooterView(footerView);
        }
        // Inflated with no parent; the ListView sets the footer's layout parameters when it is
        // added.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more, null);
        moreText = (TextView) footerView.findViewById(R.id.text_more);
        progressBar = (ProgressBar) footerView.findViewById(R.id.load_progress_bar);
        // Tapping the footer text goes through onClick to loadNextPage.
        moreText.setOnClickListener(this);
        listView.addFooterView(footerView);

        //下拉刷新事件
        refreshLayout.setOnRefreshListener(this);
        // Pulling down calls onRefresh, which starts over from page one; pulling up calls onLoad,
        // which fetches the next page.
        refreshLayout.setOnLoadListener(this);
        //List点击事件监听
        listView.setOnItemClickListener(this);
        //把数据列表设置为要刷新的区域视图
        refreshLayout.setChildView(listView);
        // 加载颜色资源
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_dark, android.R.color.holo_red_light,
                android.R.color.black);

        // Arguments exist only when the fragment was built through newInstance.
        Bundle bundle = getArguments();
        if(bundle != null){
            contentType = bundle.getInt("type");
            Log.i("contentType=",""+contentType);
        }

        //订单列表
        orders = new ArrayList<>();
        // Page 1 makes handler case 1 build a fresh adapter instead of appending to an existing
        // one.
        page = 1;
        //加载学生订单列表
        loadOrders(user.getId(), page, "needPay");

    }

    /**
     * 当前Fragment附加在Activity时候注册广播对象
     */
    @Override
    public void onAttach(Activity activity)
    {
        //关闭订单广播接收
        IntentFilter deleteFilter = new IntentFilter("com.needpay.DeleteReceiver");
        // Reusing the same receiver instance keeps one object per action across repeated attaches.
        if(deleteReceiver == null)
        {
            deleteReceiver = new DeleteReceiver();
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent in-process through
        // LocalBroadcastManager with this action reach it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver,deleteFilter);
        //刷新页面广播
        IntentFilter refreshFilter = new IntentFilter("com.needpay.RefreshReceiver");
        if(refreshReceiver == null)
        {
            refreshReceiver = new RefreshReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, refreshFilter);
        //去支付广播接收
        IntentFilter payRefFilter = new IntentFilter("com.needpay.PayRefReceiver");
        if(payRefReceiver == null)
        {
            payRefReceiver = new PayRefReceiver();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(payRefReceiver,payRefFilter);
        super.onAttach(activity);
    }

    /**
     * 注销广播对象
     */
    @Override
    public void onDestroy()
    {
        // Any exception from unregistering is only printed, so super.onDestroy still runs.
        try
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payRefReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 加载指定页面订单列表
     */
    private void loadOrders(int sid, int page, String orderType)
    {
        // Cleared on every request; only a "failure" reply for a page after the first sets it
        // again.
        noMoreData = false;

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("type", orderType);
        // The page number is sent under "limit"; the server chooses the page size, while the
        // handler treats fewer than 10 orders on the first page as the whole list.
        params.put("limit", page);
        params.put("action", "get_myorder");

        client.post(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // Decoded with the platform's default charset.
                String json = new String(responseBody);

                if (json == null)
                {
                    return;
                }
                try
                {
                    //读取提取结果信息
                    JSONObject object = new JSONObject(json);
                    // On "success" each array element becomes an order appended to orders, so
                    // pages pile up in one list until reloadOrders replaces it.
                    if (object.getString("code").equals("success"))
                    {
                        JSONArray jsonArray = object.getJSONArray("data");
                        for (int k = 0; k < jsonArray.length(); k++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(k);
                            AllStudentOrder order = new AllStudentOrder();
                            // Any missing or mistyped key makes getInt or getString throw
                            // JSONException, which ends parsing and runs the catch block below.
                            order.setSoid(jsonObject.getInt("soid"));
                            order.setSid(jsonObject.getInt("sid"));
                            order.setTid(jsonObject.getInt("tid"));
                            order.setStudents(jsonObject.getInt("students"));
                            order.setProcessStatus(jsonObject.getInt("processStatus"));
                            order.setPayType(jsonObject.getInt("payType"));//支付类型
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

                        // The Handler was created on the thread that built the fragment, so what=1
                        // has the list updated there.
                        Message msg = Message.obtain(handler, 1);
                        handler.sendMessage(msg);
                    }
                    else if (object.getString("code").equals("failure"))
                    {
                        // "failure" on page one means there are no orders, so only the spinner
                        // stops and the footer text is blanked. On a later page it means the end
                        // was reached: page steps back and noMoreData is set. For example, page 3
                        // fails, page returns to 2, and the next loadNextPage shows the finished
                        // text instead of asking again.
                        if (NeedPayOrderFragment.this.page == 1)
                        {
                            refreshLayout.setRefreshing(false);
                            moreText.setText("");
                        }
                        else
                        {
                            noMoreData = true;
                            NeedPayOrderFragment.this.page--;
                            progressBar.setVisibility(View.GONE);
                            refreshLayout.setLoading(false);
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A bad reply on a later page rolls page back by one, so the next try asks for
                    // the same page, and brings back the footer text.
                    if (NeedPayOrderFragment.this.page > 1)
                    {
                        NeedPayOrderFragment.this.page--;
                        moreText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                    refreshLayout.setLoading(false);
                    refreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // getActivity is null once the fragment is detached; returning early avoids
                // building a Toast with no context.
                if (getActivity() == null)
                {
                    return;
                }
                Toast.makeText(
                        getActivity(),
                        "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT)
                        .show();
                // Same rollback as a parse error: a later page that failed is requested again on
                // the next try.
                if (NeedPayOrderFragment.this.page > 1)
                {
                    NeedPayOrderFragment.this.page--;
                    moreText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * 关闭订单
     */
    private void closeOrder(int sid, int soid)
    {
        // Uses the same service address as loading, told apart by action "close" and the order id
        // soid.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("soid", soid);
        params.put("action", "close");

        client.post(url, params, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                String json = new String(responseBody);

                if (json == null)
                {
                    return;
                }
                try
                {
                    //读取提取结果信息
                    JSONObject object = new JSONObject(json);
                    // Success posts what=3, which removes the row whose soid equals selectedSoid
                    // when the message is handled, not when this request was made.
                    if (object.getString("code").equals("success"))
                    {
                        Message msg = Message.obtain(handler, 3);
                        handler.sendMessage(msg);
                    }
                    else if (object.getString("code").equals("failure"))
                    {
                        //发送广播
                        Intent intent = new Intent("com.MyOrderActivity.CloseDialogReceiver");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (getActivity() == null)
                {
                    return;
                }
                Toast.makeText(
                        getActivity(),
                        "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT)
                        .show();
                // Stops both the pull-down and the pull-up spinners after a network error.
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 处理数据加载完毕后，数据更新消息
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Codes: 1 shows a loaded page, 2 closes the selected order on the server, 3 removes
            // the selected order from the list, and 5 reloads from page one. Codes 2 and 5 come
            // from receivers; 1 comes from loadOrders, and 3 comes from closeOrder and from
            // RefreshReceiver.
            switch (msg.what)
            {
                case 1:
                    // Page one gets a new adapter bound to the list; later pages reuse the
                    // adapter, since orders already holds the appended rows.
                    if (page == 1)
                    {
                        // The adapter gets the orders list itself plus contentType and user.
                        adapter = new NeedPayOrderAdapter(getActivity(), getContext(), orders, contentType, user);
                        listView.setAdapter(adapter);
                        // For example, a first page of 7 orders hides the footer text because no
                        // further page is expected.
                        if (orders.size() < 10)
                        {
                            moreText.setVisibility(View.GONE);
                        }
                        //加载完毕，取消下拉视图
                        refreshLayout.setRefreshing(false);
                    }
                    else
                    {
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                        // 恢复布局到底部视图
                        moreText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        //取消上拉视图
                        refreshLayout.setLoading(false);
                    }
                    break;
                case 2:
                    Log.i("h=","关闭订单");
                    closeOrder(user.getId(), selectedSoid);
                    break;
                case 3:
                    // Linear search by soid; breaking right after remove(i) stops at the first
                    // match and avoids walking shifted indexes. If nothing matches, the list is
                    // unchanged but the adapter is still refreshed.
                    if (orders != null && orders.size() > 0)
                    {
                        for (int i = 0; i < orders.size(); i++)
                        {
                            AllStudentOrder order = orders.get(i);
                            if (order.getSoid() == selectedSoid)
                            {
                                orders.remove(i);//删除选中订单
                                break;
                            }
                        }
                    }

                    // The adapter is still null if no page has loaded yet.
                    if (adapter != null)
                    {
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                    }
                    // 恢复布局到底部视图
                    if (orders.size() < 10)
                    {
                        moreText.setVisibility(View.GONE);
                    }
                    //加载完毕，取消下拉视图
                    refreshLayout.setRefreshing(false);
                    break;
                case 5:
                    // Sent by PayRefReceiver: the whole list is fetched again from page one.
                    reloadOrders();
                    break;
                default:
                    break;
            }
        }

        ;
    };


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null)
        {
        }
    }

    @Override
    public void loadData()
    {
        // Copies this fragment's contentType into the static MyOrderActivity.showIndex, which is
        // state shared with the activity.
        MyOrderActivity.showIndex = contentType;
        Log.i("showIndex", "" + MyOrderActivity.showIndex);
    }


    /**
     * 创建实例
     */
    public static NeedPayOrderFragment newInstance(int type)
    {
        // The type is stored under "type", and onViewCreated reads it back into contentType.
        Bundle bundle = new Bundle();//专用于传参
        bundle.putInt("type", type);
        NeedPayOrderFragment fragment = new NeedPayOrderFragment();
        fragment.setArguments(bundle);//传递参数
        return fragment;
    }

    /**
     * 当前Fragment所拥有的控件对象的点击事件监听方法
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.text_more:
                // 加在下一页数据
                loadNextPage();

                break;
            default:
                break;
        }
    }


    /**
     * Pull to down
     * 下拉刷新与加载更多
     */
    @Override
    public void onRefresh()
    {
        reloadOrders();
    }

    @Override
    public void onLoad()
    {
        loadNextPage();
    }

    /**
     * 加载下一页数据
     */
    private void loadNextPage()
    {
        // After a later page got "failure", the footer shows the finished text and is disabled so
        // taps do nothing; reloadOrders enables it again.
        if (noMoreData)
        {
            moreText.setText("数据已加载完毕");
            moreText.setVisibility(View.VISIBLE);
            moreText.setEnabled(false);
        }
        else
        {
            // Incremented before the request; the failure and parse-error paths decrement it
            // again.
            page++;
            moreText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            loadOrders(user.getId(), page, "needPay");
        }
    }

    /**
     * 重新加载新数据
     */
    public void reloadOrders()
    {
        // 下拉刷新，重置分页相关变量
        page = 1;
        // 重置控件默认设置
        moreText.setEnabled(true);
        // Restores the footer text that loadNextPage may have replaced with the finished text.
        moreText.setText("加载更多");
        // 清空列表
        orders = new ArrayList<AllStudentOrder>();
        // An adapter exists only after a first page was shown; pointing it at the new empty list
        // clears the old rows while the request runs.
        if (adapter != null)
        {
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
            if (orders.size() < 10)
            {
                moreText.setVisibility(View.GONE);
            }
        }
        // 加载第一页数据
        loadOrders(user.getId(), page, "needPay");

        // 恢复布局到底部视图
        moreText.setVisibility(View.VISIBLE);
        // loadOrders returns before the reply arrives, so these footer and spinner resets run at
        // once; handler case 1 later decides whether the footer stays visible.
        progressBar.setVisibility(View.GONE);
        //取消上拉视图
        refreshLayout.setLoading(false);
    }



    /**
     * 子布局点击事件监听
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
    }

    /**
     * 接收广播：关闭订单
     */
    public class DeleteReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // If the intent carries no extras, getInt throws here; the exception is caught and
                // printed, and no close starts.
                if (intent.getAction().equals("com.needpay.DeleteReceiver"))
                {
                    // The soid goes into the shared field; message 2 then calls closeOrder with
                    // it, and the same field later picks the row removed in case 3.
                    selectedSoid = intent.getExtras().getInt("soid");
                    Log.i("soid=",""+selectedSoid);

                    Log.i("contentType=",""+contentType);
                    Log.i("showIndex=",""+MyOrderActivity.showIndex);

                    Message message = Message.obtain(handler, 2);
                    handler.sendMessage(message);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 接收广播：刷新页面
     */
    public class RefreshReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent.getAction().equals("com.needpay.RefreshReceiver"))
                {
                    Log.i("RefreshReceiver","needpay");

                    // Unlike DeleteReceiver, this removes the row locally through case 3 without
                    // calling the server.
                    selectedSoid = intent.getExtras().getInt("soid");
                    Log.i("soid=",""+selectedSoid);

                    Message msg = Message.obtain(handler, 3);
                    handler.sendMessage(msg);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * 接收广播：去支付
     */
    public class PayRefReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent.getAction().equals("com.needpay.PayRefReceiver"))
                {
                    Log.i("PayRefReceiver","needpay");

                    // The soid is stored, but code 5 reloads the whole list rather than touching a
                    // single row.
                    selectedSoid = intent.getExtras().getInt("soid");
                    Log.i("soid=",""+selectedSoid);

                    Message message = Message.obtain(handler, 5);
                    handler.sendMessage(message);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }




}
