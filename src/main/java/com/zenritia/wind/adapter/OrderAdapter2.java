/*
 * Builds one list row per class order, showing teacher name, times, subject, the price followed by
 * a "课时" suffix, a status label, and action buttons chosen by the order's processStatus (1 to 4).
 * getView inflates a new row on every call and fills it from the order at that position. It also
 * attaches click listeners that either open another screen or send a local broadcast. Every screen
 * it opens gets the extra "ISCLASS" set to 1. Listeners read orders.get(position) only when
 * clicked, so they act on the list most recently passed to the constructor or to setOrders.
 * Screens started for a result use request code 100 on the hosting activity.
 */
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
import com.zenritia.wind.activity.ApplyCashBackActivity;
import com.zenritia.wind.activity.CashBackActivity;
import com.zenritia.wind.activity.OrderCommentActivity;
import com.zenritia.wind.activity.OrderDetailActivity;
import com.zenritia.wind.activity.OrderOkActivity;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ToastUtil;

import java.util.ArrayList;

public class OrderAdapter2 extends BaseAdapter {

	/**
	 * context inflates rows and builds dialogs, intents, Picasso loads and broadcasts, and it
	 * starts the comment and refund screens; activity is used only for startActivityForResult, so
	 * results with code 100 come back to it.
	 */
	Context context;
	Activity activity;
	/**
	 * Must be non-null, since getCount calls size() on it directly; getView and every click
	 * listener index into it by position.
	 */
	ArrayList<AllStudentOrder>orders;
    int orderType;
    /**
     * Sent as the "USER" extra to every screen opened here except the comment screen.
     */
    User user;
    public OrderAdapter2(Activity activity,Context context,ArrayList<AllStudentOrder>orders,int orderType,User user){
    	this.context = context;
    	this.activity = activity;
    	this.orders=orders;
    	this.orderType = orderType;
    	this.user=user;
    }
    /**
     * Only swaps the list reference; the hosting code must call notifyDataSetChanged afterwards
     * for the rows to redraw.
     */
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
		// The id is the row position, so an item's id changes if the list is reordered or
		// replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The passed convertView is ignored and a fresh row is inflated each time; since nothing
		// is reused, the visibility changes below always start from the layout's defaults and
		// never need resetting.
		convertView = LayoutInflater.from(context).inflate(R.layout.listview_needcomment_order_item, null);
		// The holder is local and never attached to the view; it only groups the looked-up widgets
		// for this call.
		OrderViewHolder orderholder = new OrderViewHolder();
		
		orderholder.layLine1 = (LinearLayout) convertView.findViewById(R.id.lay_line_1);
		orderholder.ivIcon= (ImageView) convertView.findViewById(R.id.listview_item_order_imageview_icon);
		orderholder.tvTitle= (TextView) convertView.findViewById(R.id.listview_order_item_textView_title);
		orderholder.tvOrderTime= (TextView) convertView.findViewById(R.id.tv_order_list_item_order_time);
		orderholder.tvOrderSubject = (TextView) convertView.findViewById(R.id.tv_order_list_item_order_subject);
		orderholder.tvOrderPrice = (TextView) convertView.findViewById(R.id.tv_order_list_item_order_price);
		orderholder.tvOrderStatus= (TextView) convertView.findViewById(R.id.tv_my_order_status);
		
		orderholder.layEnterOrderDetail= (LinearLayout) convertView.findViewById(R.id.lay_enter_order_detail);
		// Row taps route by processStatus: 4 and 3 open OrderOkActivity, and 1 and 2 both open
		// OrderDetailActivity, all for result 100 with "ISCLASS" 1; any other status does nothing.
		orderholder.layEnterOrderDetail.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (orders.get(position).getProcessStatus() == 4) {
                    Intent intent = new Intent(context,
                            OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ORDER_STATUS", 5);
                    activity.startActivityForResult(
                            intent, 100);
                }else  if (orders.get(position).getProcessStatus() == 3) {
                    Intent intent = new Intent(context,
                            OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ORDER_STATUS", 4);
                    activity.startActivityForResult(
                            intent, 100);
                } else  if (orders.get(position).getProcessStatus() == 1) {
                    Intent intent = new Intent(context,
                            OrderDetailActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    activity.startActivityForResult(
                            intent, 100);
                } else  if (orders.get(position).getProcessStatus() == 2) {
                    Intent intent = new Intent(context,
                            ApplyCashBackActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    activity.startActivity(intent);
                }
            }
        });
		
		
		orderholder.tvOrderDelete= (TextView) convertView.findViewById(R.id.tv_order_delete);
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
										"com.needcomment.DeleteReceiver");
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
		orderholder.tvOrderComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,OrderCommentActivity.class);
				intent.putExtra("ALL_STUDENT_ORDER",orders.get(position));
                intent.putExtra("type", 0);
				context.startActivity(intent);
			}
		});
		
		
		orderholder.tvApplyRefund= (TextView) convertView.findViewById(R.id.tv_apply_refund);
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
		orderholder.tvConfirmBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (orders.get(position).getProcessStatus() == 4) {
                    Intent intent = new Intent(context,
                            OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ORDER_STATUS", 5);
                    activity.startActivityForResult(
                            intent, 100);
                }else  if (orders.get(position).getProcessStatus() == 3) {
                    Intent intent = new Intent(context,
                            OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ORDER_STATUS", 4);
                    activity.startActivityForResult(
                            intent, 100);
                } else {
                    Intent intent = new Intent(context,
                            OrderDetailActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER",
                            orders.get(position));
                    intent.putExtra("USER", user);
                    activity.startActivityForResult(
                            intent, 100);
                }
			}
		});
		orderholder.tvApplyAgain= (TextView) convertView.findViewById(R.id.tv_apply_again);
		orderholder.tvApplyAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						"com.FinishReceiver");

				intent.putExtra("type", 1);
				 LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		});
		

		if (orders.get(position).getTeacherName() != null) {
			orderholder.tvTitle.setText(orders.get(position).getTeacherName());
		}		
		if (orders.get(position).getSotime()!= null) {
			orderholder.tvOrderTime.setText(orders.get(position).getSotime());
		}
		if (orders.get(position).getOrderTime()!= null && orders.get(position).getOrderSubject()!= null) {
			orderholder.tvOrderSubject.setText(orders.get(position).getOrderTime() + " " + orders.get(position).getOrderSubject());
		}
		
		if (orders.get(position).getOrderPrice() != null) {
			orderholder.tvOrderPrice.setText("¥" + orders.get(position).getOrderPrice());
		}
		if (orders.get(position).getProcessStatus() == 1) {
			orderholder.tvOrderStatus.setText("待付款");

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
	private class OrderViewHolder{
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
