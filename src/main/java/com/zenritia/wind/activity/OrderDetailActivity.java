/*
 * Shows one student order passed in through the intent and lets the student finish it: class
 * orders (ISCLASS 1) are confirmed by a POST to the order service, and other orders are paid
 * through the Alipay PayTask using the pay string already stored on the order. Both paths end on
 * the main thread in a Handler. That Handler sends local broadcasts carrying the order's soid and
 * opens BuyOkActivity with request code 100. A result of 300 from that screen is passed up to this
 * screen's caller. For orders whose process status is not 2, a countdown closes the screen when a
 * deadline computed from sotime is reached.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.PayResult;
import com.zenritia.wind.util.TimeUtil;
import com.zenritia.wind.util.ToastUtil;
import com.zenritia.wind.view.CircleImageView;
import com.zenritia.wind.view.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Filled from the intent in onCreate and read throughout the view setup, the click handling
	 * and both Handlers, so the intent must carry both the order and user extras.
	 */
	public AllStudentOrder order;
	public User user;
	
	TextView usernameView;		//用户名
	TextView teacherNameView;
	TextView licenceView;		//工牌号
	TextView orderTimeView;		//预约时间
	TextView priceView;			//支付金额
	TextView endView;
	TextView waitView;
	TextView submitTextView;	//支付
	TextView timeTipView;		//支付倒计时
	CircleImageView teacherIcon;		//头像
	LinearLayout submitLayout;	//支付
	
	CheckBox paypalCheckBox;	//支付宝复选
	CheckBox weixinCheckBox;	//微信复选
	
	LinearLayout backLayout;	//返回
	
	RelativeLayout payTypeLayout;
	
	private String orderUrl = "http://service.example/OrderService/DoGetStudentClassOrder";
	
	/**
	 * A value of 1 selects the class-order flow: submit confirms with the server, and the pay-type
	 * chooser and end view are hidden. Any other value, including the default 0 when the extra is
	 * absent, selects the payment flow.
	 */
	int isClass;
	
	/**
	 * Created only when a deadline still lies in the future, and otherwise stays null, which is
	 * why onDestroy checks it.
	 */
	private AutoCloseTimer autoCloseTimer;
	
	public void initViews(){
		
		LoadingDialog.init(OrderDetailActivity.this, "");
		payTypeLayout = (RelativeLayout) findViewById(R.id.rl_order_detail_pay_type);
		
		submitTextView = (TextView) findViewById(R.id.textView_order_detail_submit);
		timeTipView = (TextView) findViewById(R.id.textView_order_detail_time_tip);
		submitLayout = (LinearLayout) findViewById(R.id.lay_order_detail_submit);
		submitLayout.setOnClickListener(this);
		// Clicks on a disabled view are not delivered, so for process status 2 neither confirm nor
		// pay can start from this screen, and the countdown block further down is skipped.
		if(order.getProcessStatus() == 2){
			submitLayout.setEnabled(false);
			submitTextView.setText("");
			timeTipView.setText("预约当日使用有效");
		}
		
		backLayout = (LinearLayout) findViewById(R.id.order_detail_layout_back);
		backLayout.setOnClickListener(this);
		
		paypalCheckBox = (CheckBox) findViewById(R.id.checkbox_order_detail_paypal);
		paypalCheckBox.setOnClickListener(this);
		// The Alipay box starts checked and is disabled, so the user cannot untick it by tapping.
		// The WeChat box stays clickable, and onClick keeps the two boxes exclusive.
		paypalCheckBox.setChecked(true);
		paypalCheckBox.setEnabled(false);
		weixinCheckBox = (CheckBox) findViewById(R.id.checkbox_order_detail_weixin);
		weixinCheckBox.setOnClickListener(this);
		
		teacherNameView = (TextView) findViewById(R.id.textView_order_detail_name);
		if(order.getTeacherName() != null){
			teacherNameView.setText(order.getTeacherName());
		}
		usernameView = (TextView) findViewById(R.id.textView_order_detail_username);
		if(user.getNickname() != null){
			usernameView.setText(user.getNickname());
		}
		licenceView = (TextView) findViewById(R.id.textView_order_detail_licence);
		if(order.getTeacherLicence() != null){
			licenceView.setText(" " + order.getTeacherLicence() + " ");
		}
		orderTimeView = (TextView) findViewById(R.id.textView_order_detail_order_time);
		if(order.getOrderTime() != null && order.getOrderSubject() != null){
			orderTimeView.setText(order.getOrderTime() + " " + order.getOrderSubject());
		}
		priceView = (TextView) findViewById(R.id.textView_order_detail_price);
		if(order.getOrderPrice() != null){
			if(isClass == 1){
				priceView.setText(order.getOrderPrice() + "");
			}else{
				priceView.setText("" + order.getOrderPrice()); 
			}
		}
		endView = (TextView) findViewById(R.id.tv_order_detail_end);
		waitView = (TextView) findViewById(R.id.textView_order_detail_wait);
		teacherIcon = (CircleImageView) findViewById(R.id.imageview_icon_order_detail);
		if(order.getTeacherIcon() != null && !order.getTeacherIcon().equals("")){
			// The icon name is appended to the icon service query. Picasso fetches it
			// asynchronously, resizes it to 200x200 with a centre crop, and shows the default icon
			// while loading and on error.
			Picasso.with(this).load("http://www.service.example/IconService/DoGetIcon?name="+order.getTeacherIcon()).resize(200, 200).
				placeholder(R.mipmap.myicon).
				error(R.mipmap.myicon).
				centerCrop().into(teacherIcon);
		}
		if(order.getTeacherSex() != null && !order.getTeacherSex().equals("")){
			Drawable couchDrawable = getApplicationContext().getResources().getDrawable(R.mipmap.couch_icon); 
			couchDrawable.setBounds(0, 0, couchDrawable.getMinimumWidth(), couchDrawable.getMinimumHeight());
			if(order.getTeacherSex().equals("")){
				Drawable manDrawable = getApplicationContext().getResources().getDrawable(R.mipmap.gender_man); 
				manDrawable.setBounds(0, 0, manDrawable.getMinimumWidth(), manDrawable.getMinimumHeight());
				teacherNameView.setCompoundDrawables(couchDrawable, null, manDrawable, null);
			}else if(order.getTeacherSex().equals("")){
				Drawable womanDrawable = getApplicationContext().getResources().getDrawable(R.mipmap.gender_woman); 
				womanDrawable.setBounds(0, 0, womanDrawable.getMinimumWidth(), womanDrawable.getMinimumHeight());
				teacherNameView.setCompoundDrawables(couchDrawable, null, womanDrawable, null);
			}
		}
		
		if(isClass == 1){
			payTypeLayout.setVisibility(View.GONE);
			endView.setVisibility(View.GONE);
			if(order.getProcessStatus() == 2){
				waitView.setText("");
			}else{
				waitView.setText("");
			}
		}

		//已确认的订单不显示结束时间
		if(order.getProcessStatus() != 2){
			if(order.getSotime() != null){
				// The deadline is derived from the order's sotime by TimeUtil, using the same
				// pattern as the current time below, so the two strings can be compared and
				// subtracted consistently.
				String time = TimeUtil.getDateFrom(order.getSotime(), "yyyy-MM-dd HH:mm:ss", 30, "yyyy-MM-dd HH:mm:ss", 12);
				//预约日前自动关闭
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String nowTime = format.format(new Date());
				// A timer starts only while now is still before the deadline. A deadline already
				// past leaves the tip text as it is and never closes the screen automatically.
				if(TimeUtil.beforeThan(nowTime, time, "yyyy-MM-dd HH:mm:ss")){
					String minuteTime = TimeUtil.getRemainTime(time, nowTime, "yyyy-MM-dd HH:mm:ss");
					// getRemainTime must return a whole number of minutes, or parseInt throws. For
					// example, "45" gives 45 * 60 * 1000 = 2,700,000 ms, with a tick every 60,000
					// ms.
					autoCloseTimer = new AutoCloseTimer(Integer.parseInt(minuteTime.toString().trim()) * 60 * 1000, 60000);
					autoCloseTimer.start();
					timeTipView.setText("" + minuteTime + "分钟自动关闭");
				}
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		
		// All three extras must be read before initViews, which dereferences order and user and
		// branches on isClass.
		order = (AllStudentOrder) getIntent().getSerializableExtra("ALL_STUDENT_ORDER");
		user = (User) getIntent().getSerializableExtra("USER");
		isClass = getIntent().getIntExtra("ISCLASS", 0);
		
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick from writing to timeTipView, and onFinish from calling finish,
		// after the activity is gone.
		if (autoCloseTimer != null) {
			autoCloseTimer.cancel();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.order_detail_layout_back:
			finish();
			break;
		case R.id.lay_order_detail_submit:
			// Class orders confirm with the server. Other orders pay with the order's stored pay
			// string, and a null or empty string only shows a toast.
			if(isClass == 1){
				// The loading dialog is dismissed by confirmHandler on success, or by confirmOrder
				// on a failure code, a JSON error or a transport failure.
				LoadingDialog.show();
				confirmOrder();
			}else{
				if(order.getPayString() != null && !order.getPayString().equals("")){
					payOrder(order.getPayString());
				}else{
					ToastUtil.show(getApplicationContext(), "");
				}
			}
			break;
		case R.id.checkbox_order_detail_paypal:
			if(paypalCheckBox.isChecked()){
				weixinCheckBox.setChecked(false);
			}
			//支付宝点击事件
			break;
		case R.id.checkbox_order_detail_weixin:
			if(weixinCheckBox.isChecked()){
				paypalCheckBox.setChecked(false);
			}
			//微信点击事件
			break; 
		default:
			break;
		}
	}
	
	/**
	 * Built in a field initializer on the main thread, so handleMessage runs there and may update
	 * views and start activities. A what of 1 means the server confirmed the order. Three local
	 * broadcasts then carry the soid so other screens can update their lists, and the result
	 * screen is opened.
	 */
	Handler confirmHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				LoadingDialog.dismiss();
				Intent intent = new Intent("com.needpay.class.RefreshReceiver");
				intent.setPackage(getPackageName());
				intent.putExtra("soid", order.getSoid());
				LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(intent);
				
				Intent intent0 = new Intent("com.all.class.ConfirmReceiver");
				intent0.setPackage(getPackageName());
				intent0.putExtra("soid", order.getSoid());
				LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(intent0);
				
				Intent intent1 = new Intent("com.needuse.class.AddReceiver");
				intent1.setPackage(getPackageName());
				intent1.putExtra("soid", order.getSoid());
				LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(intent1);
				
				// Null order number and time are sent as empty strings, so the next screen always
				// finds both extras. The order time is taken from the displayed text.
				Intent intent2 = new Intent(OrderDetailActivity.this, BuyOkActivity.class);
				intent2.putExtra("ALL_STUDENT_ORDER", order);
				intent2.putExtra("USER", user);
				intent2.putExtra("order_time", orderTimeView.getText().toString().trim());
				if(order.getOrderNo() != null){
					intent2.putExtra("order_no", order.getOrderNo());
				}else{
					intent2.putExtra("order_no", "");
				}
				if(order.getSotime() != null){
					intent2.putExtra("time", order.getSotime());
				}else{
					intent2.putExtra("time", "");
				}
				if(order.getPayType() == 1){
					intent2.putExtra("pay", "");
				}else if(order.getPayType() == 2){
					intent2.putExtra("pay", "");
				}else{
					intent2.putExtra("pay", "");
				}
				// Request code 100 is the one onActivityResult matches.
				startActivityForResult(intent2, 100);
			}
		}
	};
	
	/**
	 * Posts action confirmClassOrder with the user id and soid to orderUrl. The reply is JSON with
	 * code and msg fields: success shows msg and hands off to confirmHandler with what 1, and
	 * failure dismisses the dialog and shows msg.
	 */
	private void confirmOrder(){
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("action", "confirmClassOrder");
		params.put("", "" + user.getId());
		params.put("soid", order.getSoid());
		Log.i("params=", params.toString());
		
		client.post(orderUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The body is decoded with the platform default charset.
				String str = new String(responseBody);
				Log.i("str=", str);
				if(str != null){
					try {
						JSONObject jsonObject = new JSONObject(str);
						// getString throws JSONException when code or msg is missing, which the
						// catch below handles by dismissing the dialog.
						if(jsonObject.getString("code").equals("success")){
							Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							Message msg = Message.obtain(confirmHandler, 1);
							confirmHandler.sendMessage(msg);
						}else if(jsonObject.getString("code").equals("failure")){
							LoadingDialog.dismiss();
							Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						LoadingDialog.dismiss();
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
				LoadingDialog.dismiss();
			}
		});
	}
	
	/**
	 * Counts down in one-minute steps and finishes the activity when time runs out.
	 */
	private class AutoCloseTimer extends CountDownTimer {  
        public AutoCloseTimer(long millisInFuture, long countDownInterval) {  
            super(millisInFuture, countDownInterval);  
        }  
        @Override  
        public void onTick(long millisUntilFinished) {  
        	// Integer division truncates to whole minutes: 150,000 ms left shows 2.
        	timeTipView.setText("" + millisUntilFinished/1000/60 + "分钟自动关闭");
        }  
        @Override  
        public void onFinish() {  
            finish();
        }  
    }
	
	/**
	 * 支付订单
	 * @param payString
	 */
	public void payOrder(final String payString){
		final Runnable payRunnable = new Runnable() {
            
            @Override
            public void run() {
                PayTask alipay = new PayTask(OrderDetailActivity.this);
                Map<String, String> result = alipay.payV2(payString, true);
                Log.i("", result.toString());
                //这里的msg.what=1为标记，调用方的Handler中就会接收该消息
                Message msg = new Message();
                msg.what = 1;//消息标识
                msg.obj = result;//消息内容存放
                payHandler.sendMessage(msg);//将Message对象发送出去
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
	}
	
	@SuppressLint("HandlerLeak")     
    private Handler payHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Only resultStatus decides the outcome. Any other status, including a missing
                    // one, since TextUtils.equals treats null as unequal, takes the else branch,
                    // which shows a toast and leaves the screen open.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    //调用PayResult，将Message标记的内容拿出来
                    String resultInfo = payResult.getResult();// 获取交易信息
                    String resultStatus = payResult.getResultStatus();
                    //这里可以拿到交易信息的状态码，通过判断就可以确定是否支付成功
                    
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(OrderDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                        
                        // After payment the PayRefReceiver actions are used, which differ from the
                        // class-confirm actions in confirmHandler. Each broadcast carries the
                        // soid.
                        Intent intent = new Intent("com.needpay.PayRefReceiver");
        				intent.setPackage(getPackageName());
        				intent.putExtra("soid", order.getSoid());
        				LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(intent);
        				
        				Intent intent1 = new Intent("com.all.PayRefReceiver");
        				intent1.setPackage(getPackageName());
        				intent1.putExtra("soid", order.getSoid());
        				LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(intent1);
        				
        				Intent intent0 = new Intent("com.needuse.PayRefReceiver");
        				intent0.setPackage(getPackageName());
        				intent0.putExtra("soid", order.getSoid());
        				LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(intent0);
        				
        				Intent intent2 = new Intent(OrderDetailActivity.this, BuyOkActivity.class);
        				intent2.putExtra("ALL_STUDENT_ORDER", order);
        				intent2.putExtra("USER", user);
        				intent2.putExtra("order_time", orderTimeView.getText().toString().trim());
        				if(order.getOrderNo() != null){
        					intent2.putExtra("order_no", order.getOrderNo());
        				}else{
        					intent2.putExtra("order_no", "");
        				}
        				if(order.getSotime() != null){
        					intent2.putExtra("time", order.getSotime());
        				}else{
        					intent2.putExtra("time", "");
        				}
        				// The pay extra depends on isClass, then on payType. For a non-class order
        				// whose payType is neither 1 nor 2, no pay extra is added.
        				if(isClass == 1){
        					intent2.putExtra("pay", "");
        				}else{
        					if(order.getPayType() == 1){
        						intent2.putExtra("pay", "");
        					}else if(order.getPayType() == 2){
        						intent2.putExtra("pay", "");
        					}
        				}
        				startActivityForResult(intent2, 100);
                                        
                    } else {
                        Toast.makeText(OrderDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        };
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request 100 with result 300 is acted on. This screen then returns 300 to its own
		// caller and closes, so screens that each check for 300 close one after another.
		if(requestCode == 100 && resultCode == 300){
			this.setResult(300);
			finish();
		}
		
	}

}
