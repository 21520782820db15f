/*
 * Shows a finished order's details from intent extras and offers copying the order number, opening
 * a comment screen, deleting the order and an "again" action that returns result 300. onCreate
 * must read the order, user and ISCLASS extras before initViews, which also reads ORDER_STATUS to
 * hide the comment or delete control. Deleting asks for confirmation, then sends a local broadcast
 * carrying the order's soid and closes. The screen itself makes no network requests.
 */
package com.zenritia.wind.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ToastUtil;
import com.zenritia.wind.view.CircleImageView;

public class OrderOkActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Read from the intent in onCreate and dereferenced in initViews and onClick, so the intent
	 * must carry both extras.
	 */
	public AllStudentOrder order;
	public User user;
	
	TextView teacherNameView;
	TextView licenceView;
	TextView studentNameView;
	TextView orderTimeView;
	TextView priceView;
	TextView orderNoView;
	TextView copyView;
	TextView timeView;
	TextView payTypeView;
	TextView deleteView;
	TextView commentView;
	TextView againView;
	CircleImageView iconView;
	
	LinearLayout backLayout;
	
	/**
	 * A value of 1 selects the class-order variants: comment type 1 and the class delete broadcast
	 * action. Any other value, including the default 0, selects the plain ones.
	 */
	int isClass;
	/**
	 * Defaults to 0 when the extra is absent. Status 5 hides the comment control, 4 hides the
	 * delete control, and any other value shows both.
	 */
	int orderStatus;		//订单状态
	
	public void initViews(){
		
		orderStatus = getIntent().getIntExtra("ORDER_STATUS", 0);
		
		orderNoView = (TextView) findViewById(R.id.tv_order_ok_order_no);
		copyView = (TextView) findViewById(R.id.tv_order_ok_copy);
		copyView.setOnClickListener(this);
		commentView = (TextView) findViewById(R.id.tv_order_detail_comment);
		commentView.setOnClickListener(this);
		backLayout = (LinearLayout) findViewById(R.id.order_ok_layout_back);
		backLayout.setOnClickListener(this);
		againView = (TextView) findViewById(R.id.tv_order_ok_again);
		againView.setOnClickListener(this);
		deleteView = (TextView) findViewById(R.id.tv_order_ok_delete_order);
		deleteView.setOnClickListener(this);
		if(orderStatus == 5){
			commentView.setVisibility(View.GONE);
		}else if(orderStatus == 4){
			deleteView.setVisibility(View.GONE);
		}
		
		teacherNameView = (TextView) findViewById(R.id.textView_order_ok_teacher_name);
		if(order.getTeacherName() != null){
			teacherNameView.setText(order.getTeacherName());
		}
		licenceView = (TextView) findViewById(R.id.textView_order_ok_teacher_licence);
		if(order.getTeacherLicence() != null){
			licenceView.setText(" " + order.getTeacherLicence() + " ");
		}
		studentNameView = (TextView) findViewById(R.id.textView_order_ok_student_name);
		if(user.getNickname() != null){
			studentNameView.setText(user.getNickname());
		}
		orderTimeView = (TextView) findViewById(R.id.textView_order_ok_order_time);
		if(order.getOrderTime() != null && order.getOrderSubject() != null){
			orderTimeView.setText(order.getOrderTime() + " " + order.getOrderSubject());
		}
		priceView = (TextView) findViewById(R.id.textView_order_ok_order_price);
		if(order.getOrderPrice() != null){
			if(isClass == 1){
				priceView.setText(order.getOrderPrice() + "");
			}else{
				priceView.setText("" + order.getOrderPrice()); 
			}
		}
		iconView = (CircleImageView) findViewById(R.id.imageview_icon_order_ok);
		if(order.getTeacherIcon() != null && !order.getTeacherIcon().equals("")){
			// Same icon query as the detail screen: Picasso loads it asynchronously at 200x200
			// with a centre crop and falls back to the default icon.
			Picasso.with(this).load("http://www.service.example/IconService/DoGetIcon?name="+order.getTeacherIcon()).resize(200, 200).
				placeholder(R.mipmap.myicon).
				error(R.mipmap.myicon).
				centerCrop().into(iconView);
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
		
		// With a null order number the view keeps its layout text, and copyOrderNo copies whatever
		// the view holds.
		if(order.getOrderNo() != null){
			orderNoView.setText(order.getOrderNo());
		}
		timeView = (TextView) findViewById(R.id.textView_order_ok_time);
		if(order.getSotime() != null){
			timeView.setText(order.getSotime());
		}
		payTypeView = (TextView) findViewById(R.id.textView_order_ok_pay_type);
		// The pay-type label depends on isClass, then on payType. A payType other than 1 or 2
		// leaves the label as it was.
		if(isClass == 1){
			payTypeView.setText("");
		}else{
			if(order.getPayType() == 1){
				payTypeView.setText("");
			}else if(order.getPayType() == 2){
				payTypeView.setText("");
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_ok);
		
		order = (AllStudentOrder) getIntent().getSerializableExtra("ALL_STUDENT_ORDER");
		user = (User) getIntent().getSerializableExtra("USER");
		isClass = getIntent().getIntExtra("ISCLASS", 0);
		
		initViews();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.order_ok_layout_back:
			finish();
			break;
		case R.id.tv_order_ok_again:
			// Result 300 lets a caller that checks for it close in turn.
			setResult(300);
			finish();
			break;
		case R.id.tv_order_ok_copy:
			copyOrderNo();
			break;
		case R.id.tv_order_detail_comment:
			// Both branches open OrderCommentActivity with the order. Only the type extra differs:
			// 1 for class orders, 0 otherwise.
			if(isClass == 1){
				Intent intent = new Intent(OrderOkActivity.this, OrderCommentActivity.class);
				intent.putExtra("ALL_STUDENT_ORDER", order);
				intent.putExtra("type", 1);
				startActivity(intent);
			}else{
				Intent intent = new Intent(OrderOkActivity.this, OrderCommentActivity.class);
				intent.putExtra("ALL_STUDENT_ORDER", order);
				intent.putExtra("type", 0);
				startActivity(intent);
			}
			break;
		case R.id.tv_order_ok_delete_order:
			// The delete broadcast is sent only from the positive button. The negative button has
			// no listener, so it just dismisses the dialog.
			new AlertDialog.Builder(this).setTitle("")
				.setMessage("")
				.setPositiveButton("确认", 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The action depends on isClass, and the receivers registered for it are
						// expected to remove the order by soid. The screen finishes right after
						// sending, whether or not any receiver is registered.
						if(isClass == 1){
							Intent intent = new Intent("com.all.class.DeleteReceiver");
							intent.setPackage(getPackageName());
							intent.putExtra("soid", order.getSoid());
							LocalBroadcastManager.getInstance(OrderOkActivity.this).sendBroadcast(intent);
						}else{
							Intent intent = new Intent("com.all.DeleteReceiver");
							intent.setPackage(getPackageName());
							intent.putExtra("soid", order.getSoid());
							LocalBroadcastManager.getInstance(OrderOkActivity.this).sendBroadcast(intent);
						}
						
						finish();
					}
				}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the text-only android.text.ClipboardManager API, copies the displayed order number and
	 * confirms with a toast.
	 */
	private void copyOrderNo() {
		ClipboardManager cmb = (ClipboardManager) (OrderOkActivity.this.getSystemService(Context.CLIPBOARD_SERVICE)); 
	     cmb.setText(orderNoView.getText());
	     ToastUtil.show(getApplicationContext(), "成功复制订单号！");
	}

}
