/*
 * Searches coaches by name and lists the results. A button click checks the input is non-blank,
 * shows the loading dialog and posts the name with action "search". A "success" reply is parsed
 * into the teachers field, and message 1 goes to the handler, which dismisses the dialog and
 * attaches a new adapter that reads that field. Tapping a row opens CouchDetailActivity with that
 * teacher and the user. If that screen returns result 300, this one passes 300 to its own caller
 * and closes. Failure replies, network errors and JSON errors each dismiss the dialog.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.Teacher;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ToastUtil;
import com.zenritia.wind.view.CircleImageView;
import com.zenritia.wind.view.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCouchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private EditText searchEditText;
	private ListView resultListView;
	private Button searchButton;
	private LinearLayout backLayout;
	public User user;
	private ArrayList<Teacher> teachers;
	private String searchUrl="http://www.coachservice.example/service/DoGetTeacher";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchcouch);
		// The user is only carried along unchanged to the detail screen.
		user = (User) getIntent().getSerializableExtra("user");
		initViews();
	}

	public void initViews() {
		// LoadingDialog is used through static calls, so it is created here before any show in
		// onClick or dismiss in the handler and callbacks.
		LoadingDialog.create(this, "正在搜索教练...");
		backLayout = (LinearLayout) findViewById(R.id.search_couch_layout_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchEditText = (EditText) findViewById(R.id.editText1);
		resultListView = (ListView) findViewById(R.id.listView1);
		searchButton = (Button) findViewById(R.id.search_couch_button1);
		searchButton.setOnClickListener(this);
		resultListView.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_couch_button1:
			// Input is trimmed before both the check and the request. Whitespace-only input such
			// as "  " becomes "" and gets the prompt toast, while " Li " is sent as "Li".
			if (!searchEditText.getText().toString().trim().equals("")) {
				LoadingDialog.show();
				searchTeachers(searchEditText.getText().toString().trim());

			}else {
				ToastUtil.show(getApplicationContext(), "请输入搜索内容！");
			}
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes teachers directly, because the adapter draws row n from
		// teachers.get(n). Request code 100 is what onActivityResult matches.
		Intent i=new Intent(SearchCouchActivity.this, CouchDetailActivity.class);
		i.putExtra("TEACHER", teachers.get(position));
		i.putExtra("user", user);
		startActivityForResult(i, 100);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			// Result 300 cascades upward: when the detail screen returns 300, this screen sets 300
			// and finishes, so its caller also receives 300. Any other result, or Back, keeps the
			// search screen open.
			if (resultCode == 300) {
				setResult(300);
				finish();
			}
		}
	}
	/**
	 * Created during field initialization on the main thread, so it is bound to the main looper;
	 * what == 1 means the teachers list has just been filled.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				LoadingDialog.dismiss();
				// teachers stays null until a search succeeds. After that it is never null but may
				// be empty, which gives an empty list.
				if (teachers!=null) {
					//创建适配器
					TeacherListAdapter adapter=new TeacherListAdapter();
					resultListView.setAdapter(adapter);
				}
				break;

			default:
				break;
			}
		};
	};
	private void searchTeachers(String name){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("name", name);
		params.put("action", "search");
		client.post(searchUrl , params , new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				// Bytes are decoded with the platform default charset.
				String response = new String(responseBody);
				if (response != null) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						String code = jsonObject.getString("code");
						if (code.equals("success")) {
							// Each successful search replaces the whole list. Every key read below
							// is required: a missing key or wrong type throws JSONException, which
							// jumps to the catch and dismisses the dialog without sending message
							// 1, so the ListView is not given a new adapter.
							teachers=new ArrayList<Teacher>();
							JSONArray array=jsonObject.getJSONArray("data");
							for(int i=0;i<array.length();i++){
								JSONObject object =array.getJSONObject(i);
								Teacher teacher=new Teacher();
								teacher.setTid(object.getInt("tid"));
								teacher.setStudents(object.getInt("students"));
								teacher.setCommentsAll(object.getInt("commentsAll"));
								teacher.setCommentsGood(object.getInt("commentsGood"));
								teacher.setCommentsMiddle(object.getInt("commentsMiddle"));
								teacher.setCommentsBad(object.getInt("commentsBad"));
								teacher.setName(object.getString("name"));
								teacher.setSex(object.getString("sex"));
								teacher.setWorkyears(object.getString("workyears"));
								teacher.setLicences(object.getString("licences"));
								teacher.setMobile(object.getString("mobile"));
								teacher.setIcon(object.getString("icon"));
								teacher.setLocation(object.getString("location"));
								teacher.setIntroduction(object.getString("introduction"));
								teacher.setStarlevel(object.getString("starlevel"));
								teacher.setPrice(object.getString("price"));
								
								teachers.add(teacher);
							}
							// obtain takes a pooled Message with handler as its target and what =
							// 1, and handleMessage then updates the list.
							Message msg=Message.obtain(handler, 1);
							handler.sendMessage(msg);
						}else if (code.equals("failure")) {
							LoadingDialog.dismiss();
							Toast.makeText(getApplicationContext(),
									jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						LoadingDialog.dismiss();
						e.printStackTrace();
					}

				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(getApplicationContext(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
				LoadingDialog.dismiss();
			}
			});
	}
	/**
	 * Keeps no copy of the data: every call reads the activity's current teachers field.
	 */
	class TeacherListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return teachers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=convertView;
			if (view==null) {
				// A recycled convertView keeps what the previous row set, so every widget below is
				// set in both its filled and its empty case.
				view=LayoutInflater.from(SearchCouchActivity.this).inflate(R.layout.couch_message_item, null);
			}
			CircleImageView imageView=(CircleImageView) view.findViewById(R.id.imageview_icon_search);
			TextView nameTextView=(TextView) view.findViewById(R.id.tv_couch_search_name);
			TextView timeTextView=(TextView) view.findViewById(R.id.tv_couch_search_time);
			TextView commentsTextView=(TextView) view.findViewById(R.id.tv_couch_search_comments);
			if (teachers.get(position).getName() != null && !teachers.get(position).getName().equals("")) {
				nameTextView.setText(teachers.get(position).getName());
			} else {
				nameTextView.setText("");
			}
			if (teachers.get(position).getWorkyears() != null && !teachers.get(position).getWorkyears().equals("")) {
				// workyears "5" displays as "5年"; null or "" clears the text.
				timeTextView.setText(teachers.get(position).getWorkyears()+"年");
			} else {
				timeTextView.setText("");
			}
			// Shows the students count with a suffix, e.g. 12 becomes "12人".
			commentsTextView.setText(teachers.get(position).getStudents()+"人");
			if (teachers.get(position).getIcon() != null && !teachers.get(position).getIcon().equals("")) {
				// The icon value is appended as is as the name query parameter. The image is
				// resized to 200×200 and center-cropped, with myicon shown while loading and on
				// error.
				Picasso.with(getApplicationContext())
				.load("http://www.coachservice.example/service/DoGetIcon?name="+teachers.get(position).getIcon()).resize(200, 200)
						.placeholder(R.mipmap.myicon).error(R.mipmap.myicon).centerCrop().into(imageView);
			} else { // a recycled row: no earlier teacher's photo
				Picasso.with(getApplicationContext()).cancelRequest(imageView);
				imageView.setImageResource(R.mipmap.myicon);
			}
			// Cleared first so a recycled row does not keep the previous teacher's gender icons.
			nameTextView.setCompoundDrawables(null, null, null, null);
			if (teachers.get(position).getSex() != null && !teachers.get(position).getSex().equals("")) {
				Drawable drawablePerson = getApplicationContext().getResources().getDrawable(
	 					R.mipmap.person);
	 			// setCompoundDrawables uses the drawable's existing bounds, so without setBounds
	 			// the icon would draw at zero size.
	 			drawablePerson.setBounds(0, 0,
	 					drawablePerson.getMinimumWidth(),
	 					drawablePerson.getMinimumHeight());
				// Only "男" and "女" set the icons. Any other value leaves the name without
				// drawables.
				if (teachers.get(position).getSex().equals("男")) {
					Drawable drawableGender = getApplicationContext().getResources().getDrawable(
		 					R.mipmap.gender_man);
		 			drawableGender.setBounds(0, 0,
		 					drawableGender.getMinimumWidth(),
		 					drawableGender.getMinimumHeight());
		 			// Puts the person icon left of the name and the gender icon right of it.
		 			nameTextView.setCompoundDrawables(drawablePerson, null, drawableGender, null);
				}else if (teachers.get(position).getSex().equals("女")) {
					Drawable drawableGender = getApplicationContext().getResources().getDrawable(
		 					R.mipmap.gender_woman);
		 			drawableGender.setBounds(0, 0,
		 					drawableGender.getMinimumWidth(),
		 					drawableGender.getMinimumHeight());
		 			nameTextView.setCompoundDrawables(drawablePerson, null, drawableGender, null);
				}
			}
			return view;
		}
		
	}

}
