/*
 * Fetches and shows one block of text about the app or the company. onCreate reads SHOW_TYPE, sets
 * the title and back button, then loadAbout posts a getAbout request. A success reply is parsed
 * into an About and passed as message 0 to handler, which hides the loading dialog and shows the
 * company intro when showType is 1 or the app intro when it is 0. Error replies and network
 * failures hide the dialog and show a toast; malformed JSON only hides the dialog.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.About;
import com.zenritia.wind.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

	LinearLayout layoutBack;
	TextView titleView;
	TextView contentView;
	
	Intent intent;
	int showType; // 1:公司介绍 0:关于我们

	private String url = "http://www.service.example/service/DoGetAbout";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		intent = getIntent();
		// An absent extra gives 0, so the app intro is shown by default.
		showType = intent.getIntExtra("SHOW_TYPE", 0);
		initView();
		LoadingDialog.cancel();
		loadAbout();
	}
	
	public void initView() {

		// 正在获取内容
		LoadingDialog.show(this, "正在获取内容......");
		
		layoutBack = (LinearLayout) findViewById(R.id.about_layout_back);
		layoutBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleView = (TextView) findViewById(R.id.tv_aa_title);
		// Values other than 0 and 1 leave the layout's own title in place, and the handler then
		// sets no content either.
		if(showType == 1) {
			titleView.setText(getString(R.string.myTab_agreen));
		}else if(showType == 0) {
			titleView.setText(getString(R.string.myTab_about));
		}
		
		contentView = (TextView) findViewById(R.id.tv_aa_content);
		// Lets a long intro scroll inside the TextView itself.
		contentView.setMovementMethod(new ScrollingMovementMethod() {});
		
	}
	
	/**
	 * 加载关于我们、公司介绍
	 * */
	Handler handler = new Handler() {
		// Only what 0, sent by loadAbout with an About in obj, is handled; other codes are
		// ignored.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				final About about = (About) msg.obj;
				new Thread() {
					@Override
					public void run() {
						
						// 通知更新
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LoadingDialog.dismiss();
								
								if(showType == 1) {
									// Turns each literal backslash followed by n in the server
									// text into a real line break, so a reply holding A,
									// backslash, n, B shows A and B on separate lines.
									String about_temp =about.getCompanyintro().replace("\\n", "\n");
									contentView.setText(about_temp);
								}else if(showType == 0) {
									contentView.setText(about.getAppintro());
								}
							}
						});
					}
				}.start();
				break;

			default:
				break;
			}
		}

	};
	
	private void loadAbout() {

		RequestParams params = new RequestParams();

		params.put("action", "getAbout");
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		// Five-second timeout; a timed-out request ends in onFailure.
		client.setTimeout(5000);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String resultStr = new String(responseBody);

				if (resultStr != null) {
					try {
						JSONObject result = new JSONObject(resultStr);
						if (result.getString("code").equals("success")) {
							Log.i(this.getClass().getName(), result
									.getJSONObject("data").toString());

							JSONObject jsonData = result
									.getJSONObject("data");
							About about = new About();

							// Every key is read with a throwing getter, so one missing field
							// aborts parsing into the JSONException branch and nothing is shown.
							about.setAid(jsonData.getInt("aid"));
							about.setCompanyname(jsonData
									.getString("companyname"));
							about.setCompanyphone(jsonData
									.getString("companyphone"));
							about.setCompanyboss(jsonData
									.getString("companyboss"));
							about.setCompanyintro(jsonData
									.getString("companyintro"));
							about.setAppintro(jsonData.getString("appintro"));

							Message msg = handler
									.obtainMessage(0);
							msg.obj = about;
							handler.sendMessage(msg);

						} else {
							// 获取内容失败
							LoadingDialog.dismiss();
							Toast.makeText(AboutActivity.this, result
									.getJSONObject("msg").toString(), Toast.LENGTH_SHORT)
									.show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// 获取内容失败
						LoadingDialog.dismiss();
					}
				} else {
					// 获取内容失败
					LoadingDialog.dismiss();

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 获取内容失败
				LoadingDialog.dismiss();
				Toast.makeText(AboutActivity.this, "网络连接失败，请查看网络设置",
						Toast.LENGTH_SHORT).show();

			}
		});
	}
}
