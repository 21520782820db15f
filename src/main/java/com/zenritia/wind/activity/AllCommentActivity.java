/*
 * Shows a teacher's student comments in pages of 10, filtered by all, good, middle or bad. The
 * teacher comes in the TEACHER_COMMENT extra; its counts label the filter buttons and tell
 * loadMore when a filter is exhausted. loadComments posts tid, page and type, appends parsed
 * comments to the shared comments list, and sends message 1 so the handler binds or refreshes the
 * adapter. Pull-to-refresh and the filter buttons call reload, which restarts at page 1 with a new
 * list; scrolling to the end or tapping the footer calls loadMore. Failed requests step the page
 * back so the same page is retried, and reset the footer and spinners.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.adapter.CommentAdapter;
import com.zenritia.wind.entity.Comments;
import com.zenritia.wind.entity.Teacher;
import com.zenritia.wind.view.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCommentActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener {

	LinearLayout layoutBack;
	/**
	 * Footer row holding the load-more text and spinner; the two swap visibility while a page
	 * request runs.
	 */
	View footerView;

	TextView allButton;
	TextView goodButton;
	TextView middleButton;
	TextView badButton;

	RefreshLayout refreshLayout;
	ListView listView;

	Intent intent;

	private CommentAdapter adapter;
	private ArrayList<Comments> comments;
	

	private TextView moreText;
	private ProgressBar progressBar;
	
	private Teacher teacher;

	
	/**
	 * Page number of the latest request, starting at 1: loadMore raises it before sending,
	 * failures lower it again, and reload sets it back to 1.
	 */
	int page = 1;

	// 评论过滤
	private int commentFilter = 1; // 1:全部(默认) 2:好评
									// 3:中评 4:差评

	private String url = "http://www.service.example/service/DoGetStudentComment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_comment);
		
		intent = getIntent();
		// The teacher extra must be present: initView reads its comment counts, so a missing extra
		// throws there.
		teacher = (Teacher) intent.getSerializableExtra("TEACHER_COMMENT");
		
		// initView must run first, because the loading callbacks use moreText, refreshLayout and
		// the comments list it creates.
		initView();
		LoadingDialog.cancel();
		loadComments(teacher.getTid(), page, "all");
	}

	public void initView() {
		// 正在获取评论
		LoadingDialog.show(this, "正在获取评论......");
		
		allButton = (TextView) findViewById(R.id.tv_all_comments_all);
		allButton.setOnClickListener(this);
		goodButton = (TextView) findViewById(R.id.tv_all_comments_good);
		goodButton.setText("好评(" + teacher.getCommentsGood() + ")");
		goodButton.setOnClickListener(this);
		middleButton = (TextView) findViewById(R.id.tv_all_comments_middle);
		middleButton.setText("中评(" + teacher.getCommentsMiddle() + ")");
		middleButton.setOnClickListener(this);
		badButton = (TextView) findViewById(R.id.tv_all_comments_bad);
		badButton.setText("差评(" + teacher.getCommentsBad() + ")");
		badButton.setOnClickListener(this);
		
		layoutBack = (LinearLayout) findViewById(R.id.allcomment_layout_back);
		layoutBack.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.fragment_content_listview);
		refreshLayout = (RefreshLayout) findViewById(R.id.fragment_content_swipe_container);

		// 自定义底部view
		footerView = getLayoutInflater().inflate(R.layout.list_item_more, null);
		moreText = (TextView) footerView.findViewById(R.id.text_more);
		progressBar = (ProgressBar) footerView
				.findViewById(R.id.load_progress_bar);
		moreText.setOnClickListener(this);
		listView.addFooterView(footerView);

		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadListener(this);
		listView.setOnItemClickListener(this);
		refreshLayout.setChildView(listView);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_dark, android.R.color.holo_red_light,
				android.R.color.black);

		// Created before the first request captures it as the list its reply may fill.
		comments = new ArrayList<Comments>();
	}
	
	
	/**
	 * 教师评论
	 * 
	 * @param tid
	 *            教师ID
	 * @param page
	 *            评论的哪页
	 * */
	private void loadComments(int tid, int page, String type) {

		Log.i("index=", "" + page);

		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("tid", tid); // 教师id
		// The page number travels under the key limit, and perPageNo fixes the page size at 10.
		params.put("limit", page); // 第几页
		params.put("perPageNo", 10); // 每页显示多少条
		params.put("type", type); // 评论的类型：差评、中评、好评、全部
		params.put("action", "getComments");

		// reload replaces comments, so a reply to a request sent before it is dropped
		final ArrayList<Comments> requested = comments;
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// E.g. page 2 of all is in flight when the user taps the good filter; that reply
				// returns here without touching the new list or the indicators.
				if (requested != comments) {
					return;
				}

				String resultStr = new String(responseBody);
				if (resultStr != null) {
					try {

						JSONObject result = new JSONObject(resultStr);

						// A code that is neither success nor failure leaves the dialog and the
						// loading indicators as they are.
						if (result.getString("code").equals("success")) {

							JSONArray data = result.getJSONArray("data");

							for (int i = 0; i < data.length(); i++) {
								JSONObject json = data.getJSONObject(i);

								Comments comment = new Comments();
								comment.setScid(json.getInt("scid")); // 评论ID
								comment.setSid(json.getInt("sid")); // 学生ID
								comment.setTid(json.getInt("tid")); // 教师ID
								comment.setStarlevel(json.getInt("starlevel")); // 评论的level
								comment.setStudentName(json
										.getString("studentName")); // 学生名字
								comment.setStudentIcon(json
										.getString("studentIcon")); // 学生头像的url
								comment.setComments(json.getString("comments")); // 评论的内容
								comment.setCommenttime(json
										.getString("commenttime")); // 评论的时间

								// Appends to the same list the adapter holds, so each page adds
								// rows below the earlier ones.
								comments.add(comment);
							}

							// Code 1 is the only one the handler acts on.
							Message msg = Message.obtain(handler, 1);
							handler.sendMessage(msg);

						} else if (result.getString("code").equals("failure")) {
							// 获取评论失败
							LoadingDialog.dismiss();
							Toast.makeText(getApplicationContext(),
									result.getString("msg"), Toast.LENGTH_SHORT)
									.show();
							// The page parameter shadows the field, hence the explicit outer
							// reference; e.g. loadMore moved the field from 2 to 3, the request
							// failed, and it goes back to 2 so the next loadMore asks for page 3
							// again.
							if (page > 1) { // 加载更多失败, 下次仍加载这一页
								AllCommentActivity.this.page--;
							}
							moreText.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							refreshLayout.setLoading(false);// 取消加载更多状态显示
							refreshLayout.setRefreshing(false);// 取消加载刷新中状态显示
						}
					} catch (JSONException e) {
						// 获取评论失败
						LoadingDialog.dismiss();
						if (page > 1) { // 加载更多失败, 下次仍加载这一页
							AllCommentActivity.this.page--;
						}
						moreText.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						refreshLayout.setLoading(false);// 取消加载更多状态显示
						refreshLayout.setRefreshing(false);// 取消加载刷新中状态显示
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (requested != comments) {
					return;
				}
				// 获取评论失败
				LoadingDialog.dismiss();
				Toast.makeText(getApplicationContext(), "网络链接失败，请查看网络设置",
						Toast.LENGTH_SHORT).show();
				if (page > 1) { // 加载更多失败, 下次仍加载这一页
					AllCommentActivity.this.page--;
				}
				moreText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				refreshLayout.setLoading(false);// 取消加载更多状态显示
				refreshLayout.setRefreshing(false);// 取消加载刷新中状态显示
			}

		});

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				LoadingDialog.dismiss();
				// The field, not the request's page, picks the path: at 1 a new adapter is bound
				// to the fresh list and the pull-to-refresh spinner stops; later pages reuse the
				// adapter and reset the footer.
				if (AllCommentActivity.this.page == 1) {
					adapter = new CommentAdapter(AllCommentActivity.this
							.getApplicationContext(), comments);
					listView.setAdapter(adapter);
					refreshLayout.setRefreshing(false);// 取消加载刷新中状态显示
				} else {

					adapter.setComments(comments);
					adapter.notifyDataSetChanged();

					moreText.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);

					refreshLayout.setLoading(false);// 取消加载更多状态显示
				}

				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onLoad() { // 加载更多
		loadMore();
	}

	@Override
	public void onRefresh() {// 刷新
		reload();
	}

	/**
	 * Maps commentFilter 1 to 4 onto the types all, good, middle and bad, stops when the loaded
	 * count reaches the teacher's count for that filter, and otherwise shows the spinner and
	 * requests the next page.
	 */
	private void loadMore() {
		page++;
		if (commentFilter == 1) { // 加载全部评论
			// 已经加载完毕
			if (teacher.getCommentsAll() == comments.size()) {
				moreText.setText("数据已加载完毕");
				moreText.setEnabled(false);
			} else {
				moreText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				loadComments(teacher.getTid(), page, "all");
			}

		} else if (commentFilter == 2) { // 加载好评

			if (teacher.getCommentsGood() == comments.size()) {
				moreText.setText("数据已加载完毕");
				moreText.setEnabled(false);
			} else {
				moreText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				loadComments(teacher.getTid(), page, "good");
			}

		} else if (commentFilter == 3) { // 加载中评

			if (teacher.getCommentsMiddle() == comments.size()) {
				moreText.setText("数据已加载完毕");
				moreText.setEnabled(false);
			} else {
				moreText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				loadComments(teacher.getTid(), page, "middle");
			}

		} else if (commentFilter == 4) { // 加载差评

			if (teacher.getCommentsBad() == comments.size()) {
				moreText.setText("数据已加载完毕");
				moreText.setEnabled(false);
			} else {
				moreText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				loadComments(teacher.getTid(), page, "bad");
			}
		}

	}

	// 刷新
	public void reload() {

		page = 1;
		// Re-enables the footer that a finished list disabled.
		moreText.setEnabled(true);
		moreText.setText("加载更多");

		// Replacing rather than clearing the list is what lets pending replies recognise they are
		// stale.
		comments = new ArrayList<Comments>();// 刷新重新加载,清除之前加载全部的数据

		if (commentFilter == 1) { // 加载全部评论
			loadComments(teacher.getTid(), page, "all");

		} else if (commentFilter == 2) { // 加载好评
			loadComments(teacher.getTid(), page, "good");

		} else if (commentFilter == 3) { // 加载中评
			loadComments(teacher.getTid(), page, "middle");

		} else if (commentFilter == 4) { // 加载差评
			loadComments(teacher.getTid(), page, "bad");
		}

		moreText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		// Only the load-more state is cleared here; the refresh spinner stops when page 1 arrives
		// in the handler or when the request fails.
		refreshLayout.setLoading(false);// 取消加载更多状态显示
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onClick(View v) {
		// One listener for the back row, the footer text and the four filter buttons; each filter
		// button highlights itself, greys the other three, stores its filter and reloads from page
		// 1.
		switch (v.getId()) {
		case R.id.allcomment_layout_back:
			finish();
			break;
		case R.id.text_more:
			loadMore();
			break;
		case R.id.tv_all_comments_all: // 点击的是全部评论

			allButton
					.setBackgroundResource(R.drawable.shape_couch_detail_button_blue_no_stroke);
			goodButton.setBackgroundResource(R.drawable.shape_comment_button_brow);
			middleButton
					.setBackgroundResource(R.drawable.shape_comment_button_brow);
			badButton.setBackgroundResource(R.drawable.shape_comment_button_brow);

			commentFilter = 1; // 设置评论过滤的标志 1:全部(默认) 2:好评 3:中评 4:差评

			reload();

			break;
		case R.id.tv_all_comments_good: // 好评

			allButton.setBackgroundResource(R.drawable.shape_comment_button_brow);
			goodButton
					.setBackgroundResource(R.drawable.shape_couch_detail_button_blue_no_stroke);
			middleButton
					.setBackgroundResource(R.drawable.shape_comment_button_brow);
			badButton.setBackgroundResource(R.drawable.shape_comment_button_brow);

			commentFilter = 2; // 设置评论过滤的标志 1:全部(默认) 2:好评 3:中评 4:差评

			reload();

			break;
		case R.id.tv_all_comments_middle: // 中评

			allButton.setBackgroundResource(R.drawable.shape_comment_button_brow);
			goodButton.setBackgroundResource(R.drawable.shape_comment_button_brow);
			middleButton
					.setBackgroundResource(R.drawable.shape_couch_detail_button_blue_no_stroke);
			badButton.setBackgroundResource(R.drawable.shape_comment_button_brow);

			commentFilter = 3; // 设置评论过滤的标志 1:全部(默认) 2:好评 3:中评 4:差评

			reload();

			break;
		case R.id.tv_all_comments_bad: // 差评

			allButton.setBackgroundResource(R.drawable.shape_comment_button_brow);
			goodButton.setBackgroundResource(R.drawable.shape_comment_button_brow);
			middleButton
					.setBackgroundResource(R.drawable.shape_comment_button_brow);
			badButton
					.setBackgroundResource(R.drawable.shape_couch_detail_button_blue_no_stroke);

			commentFilter = 4; // 设置评论过滤的标志 1:全部(默认) 2:好评 3:中评 4:差评

			reload();

			break;

		default:
			break;
		}
	}
}
