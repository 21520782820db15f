package com.zenritia.wind.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.activity.CashBackActivity;
import com.zenritia.wind.activity.OrderCommentActivity;
import com.zenritia.wind.activity.OrderDetailActivity;
import com.zenritia.wind.activity.OrderOkActivity;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ToastUtil;

import java.util.ArrayList;

public class OrderClassAdapter  extends BaseAdapter {

	Context context;
	Activity activity;
	ArrayList<AllStudentOrder>orders;
    int orderType;
    User user;
    public OrderClassAdapter(Activity activity,Context context,ArrayList<AllStudentOrder>orders,int orderType,User user){
    	this.context = context;
    	this.activity = activity;
    	this.orders=orders;
    	this.orderType = orderType;
    	this.user=user;
    }
    public void setOrders(ArrayList<AllStudentOrder> orders){
    	this.orders=orders;
    }
    
	@Override
	public int getCount() {
		return orders.size();
	}
	
	@Override
	public Object getItem(int position) {
		  return orders.get(position);
	}
    
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(context).inflate(R.layout.listview_needcomment_class_order_item, null);
		OrderClassViewHolder orderholder = new OrderClassViewHolder();
		
		orderholder.layLine1 = (LinearLayout) convertView.findViewById(R.id.lay_line_1);
		orderholder.ivIcon= (ImageView) convertView.findViewById(R.id.listview_item_order_imageview_icon);
		orderholder.tvTitle= (TextView) convertView.findViewById(R.id.listview_order_item_textView_title);
		orderholder.tvOrderTime= (TextView) convertView.findViewById(R.id.tv_order_list_item_order_time);
		orderholder.tvOrderSubject = (TextView) convertView.findViewById(R.id.tv_order_list_item_order_subject);
		orderholder.tvOrderPrice = (TextView) convertView.findViewById(R.id.tv_order_list_item_order_price);
		orderholder.tvOrderStatus= (TextView) convertView.findViewById(R.id.tv_my_order_status);
		
		orderholder.layEnterOrderDetail= (LinearLayout) convertView.findViewById(R.id.lay_enter_order_detail);
		orderholder.layEnterOrderDetail.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (orders.get(position).getProcessStatus() == 4) {
                    Intent intent = new Intent(context,
                            OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ISCLASS", 1);
                    // ORDER_STATUS is one more than processStatus in both OrderOkActivity
                    // branches: status 4 sends 5, and status 3 sends 4.
                    intent.putExtra("ORDER_STATUS", 5);
                    activity.startActivityForResult(
                            intent, 100);
                }else  if (orders.get(position).getProcessStatus() == 3) {
                    Intent intent = new Intent(context,
                            OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ISCLASS", 1);
                    intent.putExtra("ORDER_STATUS", 4);
                    activity.startActivityForResult(
                            intent, 100);
                } else  if (orders.get(position).getProcessStatus() == 1) {
                    Intent intent = new Intent(context,
                            OrderDetailActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ISCLASS", 1);
                    activity.startActivityForResult(
                            intent, 100);
                } else  if (orders.get(position).getProcessStatus() == 2) {
                    Intent intent = new Intent(context,
                            OrderDetailActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ISCLASS", 1);
                    activity.startActivityForResult(
                            intent, 100);
                }
            }
        });
		
		
		orderholder.tvOrderDelete= (TextView) convertView.findViewById(R.id.tv_order_delete);
		// On confirm this only shows a toast; the list is not changed and nothing is broadcast.
		orderholder.tvOrderDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("删除订单")
				.setMessage("确定删除订单？")
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								ToastUtil.show(context, "删除订单");
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
		
		orderholder.tvOrderCancel= (TextView) convertView.findViewById(R.id.tv_order_cancel);
		// On confirm, a local broadcast carries the order's soid; only a receiver registered with
		// LocalBroadcastManager for this action acts on it, and the adapter's own list stays
		// unchanged.
		orderholder.tvOrderCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("取消订单")
				.setMessage("确定取消订单？")
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								Intent intent = new Intent(
										"com.needcomment.class.DeleteReceiver");
								// soid is read when the user confirms, from whatever list the
								// adapter holds at that moment.
								intent.putExtra("soid", orders.get(position).getSoid());
								LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
		
		orderholder.tvOrderComment = (TextView) convertView.findViewById(R.id.tv_order_comment);
		// Sends "type" 1 (the non-class adapter sends 0) with the order and no "USER"; it is
		// started from context, so no result returns.
		orderholder.tvOrderComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,OrderCommentActivity.class);
				intent.putExtra("ALL_STUDENT_ORDER",orders.get(position));
               intent.putExtra("type", 1);
				context.startActivity(intent);
			}
		});
		
		
		orderholder.tvApplyRefund= (TextView) convertView.findViewById(R.id.tv_apply_refund);
		// Opens CashBackActivity with the order and user as a plain start, so no result returns.
		orderholder.tvApplyRefund.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,CashBackActivity.class);
				intent.putExtra("ALL_STUDENT_ORDER",orders.get(position));
		     	intent.putExtra("USER",user);
				context.startActivity(intent);
			}
		});
		orderholder.tvConfirmBuy= (TextView) convertView.findViewById(R.id.tv_confirm_buy);
		// Routes like a row tap for statuses 3 and 4, but the else branch sends every other status
		// to OrderDetailActivity.
		orderholder.tvConfirmBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (orders.get(position).getProcessStatus() == 4) {
                    Intent intent = new Intent(context,
                            OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ISCLASS", 1);
                    intent.putExtra("ORDER_STATUS", 5);
                    activity.startActivityForResult(
                            intent, 100);
                }else  if (orders.get(position).getProcessStatus() == 3) {
                    Intent intent = new Intent(context,
                            OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ISCLASS", 1);
                    intent.putExtra("ORDER_STATUS", 4);
                    activity.startActivityForResult(
                            intent, 100);
                } else {
                    Intent intent = new Intent(context,
                            OrderDetailActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ISCLASS", 1);
                    activity.startActivityForResult(
                            intent, 100);
                }
			}
		});
		orderholder.tvApplyAgain= (TextView) convertView.findViewById(R.id.tv_apply_again);
		// The broadcast carries only "type" 1 and no order data; what happens next depends on a
		// receiver registered for this action.
		orderholder.tvApplyAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						"com.MyClassActivity.FinishReceiver");
				intent.putExtra("type", 1);
				 LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		});
		

		// Each null check leaves the layout's own text in place when the field is missing.
		if (orders.get(position).getTeacherName() != null) {
			orderholder.tvTitle.setText(orders.get(position).getTeacherName());
		}		
		if (orders.get(position).getSotime()!= null) {
			orderholder.tvOrderTime.setText(orders.get(position).getSotime());
		}
		// Shown only when both parts are non-null, joined by one space: "09:00" and "Math" give
		// "09:00 Math".
		if (orders.get(position).getOrderTime()!= null && orders.get(position).getOrderSubject()!= null) {
			orderholder.tvOrderSubject.setText(orders.get(position).getOrderTime() + " " + orders.get(position).getOrderSubject());
		}
		
		if (orders.get(position).getOrderPrice() != null) {
			// The price is shown as a count with a suffix, not as money: "12" gives "12课时".
			orderholder.tvOrderPrice.setText(orders.get(position).getOrderPrice() + "课时");
		}
		// Visible buttons by status: 1 leaves cancel and confirm-buy, 2 leaves refund, 3 leaves
		// comment and apply-again, and 4 leaves delete and apply-again; any other value changes
		// neither the buttons nor the status text.
		if (orders.get(position).getProcessStatus() == 1) {
			orderholder.tvOrderStatus.setText("待确认");

					//根据订单状态设置各个文本框的显示与隐藏
					orderholder.tvOrderDelete.setVisibility(View.GONE);
					orderholder.tvApplyRefund.setVisibility(View.GONE);
					orderholder.tvOrderComment.setVisibility(View.GONE);
					orderholder.tvApplyAgain.setVisibility(View.GONE);
		} else if (orders.get(position).getProcessStatus() == 2) {
			orderholder.tvOrderStatus.setText("待使用");

					orderholder.tvOrderDelete.setVisibility(View.GONE);
					orderholder.tvOrderCancel.setVisibility(View.GONE);
					orderholder.tvOrderComment.setVisibility(View.GONE);
					orderholder.tvApplyAgain.setVisibility(View.GONE);
					orderholder.tvConfirmBuy.setVisibility(View.GONE);
		} else if (orders.get(position).getProcessStatus() == 3) {
			orderholder.tvOrderStatus.setText("待评价");

					orderholder.tvOrderDelete.setVisibility(View.GONE);
					orderholder.tvOrderCancel.setVisibility(View.GONE);
					orderholder.tvApplyRefund.setVisibility(View.GONE);
					orderholder.tvConfirmBuy.setVisibility(View.GONE);
		} else if (orders.get(position).getProcessStatus() == 4) {
			orderholder.tvOrderStatus.setText("已完成");
			

					orderholder.tvOrderCancel.setVisibility(View.GONE);
					orderholder.tvOrderComment.setVisibility(View.GONE);
					orderholder.tvApplyRefund.setVisibility(View.GONE);
					orderholder.tvConfirmBuy.setVisibility(View.GONE);
		}
		
		// Loads only when the icon name is non-null and non-empty; the image is resized to 200x200
		// and center-cropped, with myicon shown while loading and on error. Otherwise the
		// ImageView keeps the layout's image.
		if (orders.get(position).getTeacherIcon()!= null&&!orders.get(position).getTeacherIcon().equals("")) {
			Picasso.with(context).load("http://www.app-server.example/IconService/DoGetIcon?name="+orders.get(position).getTeacherIcon())
					.resize(200, 200)
					.placeholder(R.mipmap.myicon ).     //加载中默认显示图片
		      	  error(R.mipmap.myicon).   // 错误图片
		    	   centerCrop()
					.into(orderholder.ivIcon);
		}
		
		return convertView;
	}
	/**
	 * Holds the row's widgets only for the duration of one getView call; layLine1 is looked up but
	 * not used further in this class.
	 */
	private class OrderClassViewHolder{
		LinearLayout layLine1;
		LinearLayout layEnterOrderDetail;
		TextView tvTitle;
		TextView tvConfirmBuy;
		TextView tvApplyRefund;
		TextView tvApplyAgain;
		TextView tvOrderComment;
		TextView tvOrderCancel;
		TextView tvOrderStatus;
		TextView tvOrderDelete;
		TextView tvOrderTime;
		TextView tvOrderSubject;
		TextView tvOrderPrice;
		ImageView ivIcon;
	}

}
