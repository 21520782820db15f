/*
 * Shows a student's class orders in a paged list with pull-to-refresh and load-more, fetched from
 * a web service as JSON. onViewCreated reads the user and list type, sets up the list footer and
 * listeners, and requests page 1. Each successful response appends parsed orders to the shared
 * orders list and posts message 1, so the handler builds or refreshes the adapter. Local
 * broadcasts registered in onAttach change orders: delete closes the order on the server and then
 * removes it, refresh removes it locally, comment marks it, and confirm reloads. Each receiver
 * stores the order id in selectedOrderId before posting to the handler, which reads it there.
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
import com.zenritia.wind.adapter.ClassOrderAdapter;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.LazyLoadFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh, load-more, footer-click and item-click listener; all four are
 * registered in onViewCreated.
 */
public class AllClassOrderFragment extends LazyLoadFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener {
	/**
	 * Kept across view re-creation so onCreateView returns the same inflated layout instead of
	 * inflating again.
	 */
	private View rootView;
	private Activity activity;
	private Context context;

	public User user;
	RefreshLayout refreshLayout;
	ListView listView;
	/**
	 * Footer row holding the load-more text and progress bar; a reference is kept so a later
	 * onViewCreated can remove it before adding a new one.
	 */
	View moreView;
	private TextView moreText;
	private ProgressBar progressBar;

	private ClassOrderAdapter adapter;

	/**
	 * Shared by the HTTP callbacks, the handler and the adapter; loadOrders appends to it, while
	 * reload and onViewCreated replace it with a fresh list.
	 */
	private ArrayList<AllStudentOrder> orders;

	private DeleteReceiver deleteReceiver;
	private RefreshReceiver refreshReceiver;

	private CommentReceiver commentReceiver;
	private ConfirmReceiver confirmReceiver;

	/**
	 * One-based page number, sent to the server as the "limit" parameter; page 1 means the handler
	 * creates a new adapter instead of updating the old one.
	 */
	int page = 1;
	/**
	 * Cleared at the start of every loadOrders call and set only when a later page comes back with
	 * code "failure"; loadMore then shows the end-of-data text instead of requesting.
	 */
	boolean noMoreData;
	private int contentType;
	private String serviceUrl = "http://www.app-server.example/LessonService/DoGetStudentClassOrder";
	/**
	 * Order id last received by a broadcast receiver; messages 2, 3 and 4 act on this id, so it
	 * must be set before the message is posted.
	 */
	int selectedOrderId = 0;

	// 1: orders loaded, 2: close order, 3: remove order, 4: mark order commented, 5: reload
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(
						"com.MyClassActivity.CloseDialogReceiver");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				// On the first page a new adapter is built; fewer than ten orders hides the
				// load-more text, since a full page is ten rows.
				if (page == 1) {
					adapter = new ClassOrderAdapter(getActivity(), getContext(),
							orders, contentType, user);
					listView.setAdapter(adapter);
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
			case 2:
				Log.i("h=","关闭订单");
				closeOrder(user.getId(),selectedOrderId);
				break;
			case 3:
				// Removes only the first order whose soid matches; if none matches, the list is
				// unchanged but the adapter is still refreshed.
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
			case 4:
				if (orders != null && orders.size() > 0) {
					for (int i = 0; i < orders.size(); i++) {
						// Setting processStatus to 4 changes only the local copy; nothing is sent
						// to the server here.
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
			case 5:
				reload();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // Returning the cached view lets the list and adapter survive when the fragment's view is
		 // recreated.
		 if (rootView == null) {
		rootView = inflater.inflate(R.layout.fragment_all_class_order,
				container, false);
		 }
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Requires the hosting activity's intent to carry a serialized User under "user"; every
		// load and close request reads its id.
		user = (User) getActivity().getIntent().getSerializableExtra("user");

		activity = getActivity();
		context = getContext();

		listView = (ListView) view
				.findViewById(R.id.fragment_content_listview);
		refreshLayout = (RefreshLayout) view
				.findViewById(R.id.fragment_content_swipe_container);

		// A reused rootView already has a footer from the previous call, so it is removed first to
		// avoid stacking two footers.
		if (moreView != null) listView.removeFooterView(moreView);
		moreView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more,
				null);
		moreText = (TextView) moreView.findViewById(R.id.text_more);
		progressBar = (ProgressBar) moreView
				.findViewById(R.id.load_progress_bar);
		moreText.setOnClickListener(this);
		listView.addFooterView(moreView);

		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadListener(this);
		listView.setOnItemClickListener(this);

		refreshLayout.setChildView(listView);
		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_dark,
				android.R.color.holo_red_light, android.R.color.black);

		// Reads the list type stored by newInstance; without arguments contentType stays 0.
		Bundle args = getArguments();
		if (args != null) {
			contentType = args.getInt("type");
			Log.i("contentType=", "" + contentType);
		}
		// Every view creation starts from page 1 with an empty list, so earlier results are
		// discarded.
		page = 1;
		orders = new ArrayList<AllStudentOrder>();
			loadOrders(user.getId(), page, "all");
	}

	@Override
	public void onAttach(Activity activity) {
		// Each receiver is created once and registered against the attaching activity; onDestroy
		// unregisters all four.
		IntentFilter deleteFilter = new IntentFilter(
				"com.all.class.DeleteReceiver");
		if (deleteReceiver == null) {
			deleteReceiver = new DeleteReceiver();
		}
		LocalBroadcastManager.getInstance(activity).registerReceiver(deleteReceiver, deleteFilter);

		IntentFilter refreshFilter = new IntentFilter(
				"com.all.class.RefreshReceiver");
		if (refreshReceiver == null) {
			refreshReceiver = new RefreshReceiver();
		}
		LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, refreshFilter);

		IntentFilter commentFilter = new IntentFilter(
				"com.all.class.CommentReceiver");
		if (commentReceiver == null) {
			commentReceiver = new CommentReceiver();
		}
		LocalBroadcastManager.getInstance(activity).registerReceiver(commentReceiver, commentFilter);

		IntentFilter confirmFilter = new IntentFilter(
				"com.all.class.ConfirmReceiver");
		if (confirmReceiver == null) {
			confirmReceiver = new ConfirmReceiver();
		}
		LocalBroadcastManager.getInstance(activity).registerReceiver(confirmReceiver, confirmFilter);

		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		// Exceptions from unregistering are caught and printed so super.onDestroy still runs.
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(confirmReceiver);

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Posts the request with the page number as "limit"; a loading dialog is shown through a
	 * broadcast, and every completion path in this method sends the matching close broadcast.
	 */
	private void loadOrders(int sid, int limit, String type) {
		Intent intent = new Intent("com.MyClassActivity.ShowDialogReceiver");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		noMoreData = false;
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("type", type);
		params.put("limit", limit);
		params.put("action", "get_myclassorder");

		client.post(serviceUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String str = new String(responseBody);
				Log.i("str=", str);
				if (str != null) {
					try {
						JSONObject jo = new JSONObject(str);
						if (jo.getString("code").equals("success")) {
							JSONArray data = jo.getJSONArray("data");
							// getInt and getString throw JSONException if a field is missing;
							// orders parsed before that entry stay in the list and message 1 is
							// not sent.
							for (int i = 0; i < data.length(); i++) {
								JSONObject orderObject = data.getJSONObject(i);
								AllStudentOrder order = new AllStudentOrder();
								order.setSoid(orderObject.getInt("soid"));
								order.setSid(orderObject.getInt("sid"));
								order.setTid(orderObject.getInt("tid"));
								order.setStudents(orderObject.getInt("students"));
								order.setProcessStatus(orderObject
										.getInt("processStatus"));
								order.setPayType(orderObject.getInt("payType"));
								order.setOrderNo(orderObject.getString("orderNo"));
								order.setTeacherName(orderObject
										.getString("teacherName"));
								order.setWorkYears(orderObject.getString("workYears"));
								order.setTeacherSex(orderObject.getString("teacherSex"));
								order.setTeacherLicence(orderObject
										.getString("teacherLicence"));
								order.setTeacherIcon(orderObject
										.getString("teacherIcon"));
								order.setOrderTime(orderObject.getString("orderTime"));
								order.setOrderSubject(orderObject
										.getString("orderSubject"));
								order.setOrderPrice(orderObject.getString("orderPrice"));
								order.setSotime(orderObject.getString("sotime"));
								order.setStatus(orderObject.getString("status"));
								order.setPayString(orderObject.getString("payString"));
								orders.add(order);

							}
							// List and adapter updates are done in the handler for message 1, not
							// directly in this callback.
							Message msg = Message.obtain(handler, 1);
							handler.sendMessage(msg);

						} else if (jo.getString("code").equals("failure")) {
							Intent intent = new Intent(
									"com.MyClassActivity.CloseDialogReceiver");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							// A "failure" code on page 1 empties the footer text; on a later page
							// it marks the end of data, so the next loadMore stops requesting.
							if (page == 1) {
								refreshLayout.setRefreshing(false);
								moreText.setText("");
							} else {
								noMoreData = true;
								progressBar.setVisibility(View.GONE);
								refreshLayout.setLoading(false);
							}
						}
					} catch (JSONException e) {
						Intent intent = new Intent(
								"com.MyClassActivity.CloseDialogReceiver");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						refreshLayout.setLoading(false);
						refreshLayout.setRefreshing(false);
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// After the fragment detaches there is no activity for the toast, so the callback
				// returns before touching views.
				if (getActivity() == null) return;
				Intent intent = new Intent(
						"com.MyClassActivity.CloseDialogReceiver");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				Toast.makeText(getActivity(), "网络链接失败，请查看网络设置",
						Toast.LENGTH_SHORT).show();
				// The page that failed is taken back, so the next load-more requests the same page
				// again, e.g. page 3 fails, page returns to 2, and the next loadMore asks for 3.
				if (page > 1) {
					page--;
					moreText.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
				refreshLayout.setLoading(false);
				refreshLayout.setRefreshing(false);
			}

		});
	}

	/**
	 * Asks the server to close order soid for student sid; only a "success" code removes the order
	 * from the list, through message 3.
	 */
	private void closeOrder(int sid, int soid) {
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("soid", soid);
		params.put("action", "close");

		client.post(serviceUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String str = new String(responseBody);
				if (str != null) {
					try {
						JSONObject jo = new JSONObject(str);
						if (jo.getString("code").equals("success")) {
							Message msg = Message.obtain(handler, 3);
							handler.sendMessage(msg);

						} else if (jo.getString("code").equals("failure")) {
							Intent intent = new Intent(
									"com.MyClassActivity.CloseDialogReceiver");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), "网络链接失败，请查看网络设置",
						Toast.LENGTH_SHORT).show();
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
		// Records this fragment's type in the activity's static defaultTab; orders themselves are
		// loaded in onViewCreated, not here.
		MyClassActivity.defaultTab = contentType;
		Log.i("showIndex", "" + MyClassActivity.defaultTab);

	}

	/**
	 * Stores contentType under "type", which onViewCreated reads back from the arguments.
	 */
	public static AllClassOrderFragment newInstance(int contentType) {
		Bundle args = new Bundle();
		args.putInt("type", contentType);
		AllClassOrderFragment fragment = new AllClassOrderFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onRefresh() {
		reload();
	}

	@Override
	public void onLoad() {
		loadMore();
	}

	private void loadMore() {
		// The page is incremented before the noMoreData check, so it also grows when no request is
		// sent.
		page++;
		if (noMoreData) {
			moreText.setText("数据已加载完毕");
			moreText.setVisibility(View.VISIBLE);
			// Disabling the text stops further footer clicks until reload enables it again.
			moreText.setEnabled(false);
		} else {
			moreText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		loadOrders(user.getId(), page, "all");
		}
	}

	/**
	 * Resets paging and swaps in an empty list so the current rows disappear at once, then
	 * requests page 1; the handler later builds a new adapter for it.
	 */
	public void reload() {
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
		loadOrders(user.getId(), page, "all");
		// Runs right after the request starts, before any response; message 1 for page 1 may hide
		// the text again if fewer than ten orders return.
		moreText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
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

	public class DeleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.getAction().equals("com.all.class.DeleteReceiver")) {
					// The soid extra is required; a missing extra throws, which is caught below,
					// and no message is posted.
					selectedOrderId = intent.getExtras().getInt("soid");
					Log.i("soid=", "" + selectedOrderId);
					Log.i("contentType=", "" + contentType);
					Log.i("showIndex=", "" + MyClassActivity.defaultTab);
					// Message 2 triggers a server close; the row is removed only after that
					// request succeeds.
					Message msg = Message.obtain(handler, 2);
					handler.sendMessage(msg);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.getAction().equals(
						"com.all.class.RefreshReceiver")) {
					Log.i("RefreshReceiver", "all");
					selectedOrderId = intent.getExtras().getInt("soid");
					Log.i("soid=", "" + selectedOrderId);
					// Unlike delete, this removes the order locally through message 3 without a
					// server call.
					Message msg = Message.obtain(handler, 3);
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
				if (intent.getAction().equals(
						"com.all.class.CommentReceiver")) {
					Log.i("CommentReceiver", "all");
					selectedOrderId = intent.getExtras().getInt("soid");
					Log.i("soid=", "" + selectedOrderId);
					// Message 4 sets this order's processStatus to 4 in the list.
					Message msg = Message.obtain(handler, 4);
					handler.sendMessage(msg);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class ConfirmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.getAction().equals(
						"com.all.class.ConfirmReceiver")) {
					Log.i("ConfirmReceiver", "all");
					selectedOrderId = intent.getExtras().getInt("soid");
					Log.i("soid=", "" + selectedOrderId);
					// Message 5 reloads the whole list from page 1.
					Message msg = Message.obtain(handler, 5);
					handler.sendMessage(msg);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
