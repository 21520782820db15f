/*
 * Turns a list of order records into list rows. Each row shows the teacher, times, subject, a
 * price and a status label, plus action buttons chosen by the order's process status. getView
 * builds each row, fills its text from the record at that position, hides the buttons that do not
 * apply to the status, and asks Picasso for the teacher icon. A button click either opens an
 * order, refund or comment screen with the order and usually the user, or shows a confirm dialog
 * and then sends a local broadcast carrying the order's soid. The list is shared with the hosting
 * screen through the constructor and setOrders, and each click handler reads it at click time.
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

import java.util.ArrayList;

public class OrderAdapter extends BaseAdapter {
    Context context;
    /**
     * Screens that must report back are started through this activity so its onActivityResult
     * receives their result; other launches go through context.
     */
    Activity activity;
    ArrayList<AllStudentOrder> orders;
    int orderMode;
    /**
     * Only forwarded as the USER extra to the screens started from a row; no field of it is read
     * here.
     */
    User user;

    /* 带参有参构造方法: 全局上下文及传值 */
    public OrderAdapter(Activity activity, Context context, ArrayList<AllStudentOrder> orders, int orderMode, User user) {
        this.context = context;
        this.activity = activity;
        // The list is held by reference, so the caller's later edits to it are seen by the next
        // getView call or click.
        this.orders = orders;
        this.orderMode = orderMode;
        this.user = user;
    }

    /**
     * Only replaces the reference. The caller must call notifyDataSetChanged afterwards for the
     * rows to be rebuilt, and existing click handlers will read the new list at their stored
     * positions.
     */
    public void setOrders(ArrayList<AllStudentOrder> orders) {
        this.orders = orders;
    }

    @Override
    public int getCount() {
        // The list must not be null; an empty list yields zero rows.
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an order when the list changes.
        return position;
    }

    /**
     * Ignores convertView and inflates a new row, with no parent, on every call, so no text or
     * visibility from an earlier row carries over. The order of work is: look up and wire each
     * control, fill the texts, hide buttons by status, then request the icon.
     */
    @Override  // 加载页面
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.listview_all_order_item, null);
        final ViewHolder holder = new ViewHolder();
        holder.lineLayout = (LinearLayout) view.findViewById(R.id.lay_line_1);
        holder.iconView = (ImageView) view.findViewById(R.id.listview_item_order_imageview_icon);
        holder.titleView = (TextView) view.findViewById(R.id.listview_order_item_textView_title);
        holder.timeView = (TextView) view.findViewById(R.id.tv_order_list_item_order_time);
        holder.subjectView = (TextView) view.findViewById(R.id.tv_order_list_item_order_subject);
        holder.priceView = (TextView) view.findViewById(R.id.tv_order_list_item_order_price);
        holder.statusView = (TextView) view.findViewById(R.id.tv_my_order_status);
        holder.detailLayout = (LinearLayout) view.findViewById(R.id.lay_enter_order_detail);
        // The screen is chosen by the status read at click time. Status 4 opens OrderOkActivity
        // with ORDER_STATUS 5, status 3 opens it with ORDER_STATUS 4, and status 1 opens
        // OrderDetailActivity; these three use request code 100. Status 2 instead starts
        // ApplyCashBackActivity with no request code, so nothing is returned. Any other status
        // does nothing.
        holder.detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orders.get(position).getProcessStatus() == 4) {
                    Intent intent = new Intent(context, OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ORDER_STATUS", 5);
                    activity.startActivityForResult(intent, 100);
                } else if (orders.get(position).getProcessStatus() == 3) {
                    Intent intent = new Intent(context, OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ORDER_STATUS", 4);
                    activity.startActivityForResult(intent, 100);
                } else if (orders.get(position).getProcessStatus() == 1) {
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    intent.putExtra("USER", user);
                    activity.startActivityForResult(intent, 100);
                } else if (orders.get(position).getProcessStatus() == 2) {
                    Intent intent = new Intent(context, ApplyCashBackActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    intent.putExtra("USER", user);
                    activity.startActivity(intent);
                }
            }
        });
        holder.deleteView = (TextView) view.findViewById(R.id.tv_order_delete);
        // Confirming only sends a local broadcast with the order's soid on the delete action,
        // leaving removal to whatever receiver is registered in this process. Cancelling closes
        // the dialog with no other effect.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("删除订单")
                        .setMessage("确定删除订单？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent it = new Intent("com.all.DeleteReceiver");
                                // Pins the intent to this app's package; LocalBroadcastManager
                                // already keeps delivery inside the process.
                                it.setPackage(context.getPackageName());
                                it.putExtra("soid", orders.get(position).getSoid());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(it);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
        holder.cancelView = (TextView) view.findViewById(R.id.tv_order_cancel);
        // On confirm, the same soid goes out first on the delete action and then on the refresh
        // action. LocalBroadcastManager delivers them in that order.
        holder.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("取消订单")
                        .setMessage("确定取消订单？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent deleteIntent = new Intent("com.all.DeleteReceiver");
                                deleteIntent.setPackage(context.getPackageName());
                                deleteIntent.putExtra("soid", orders.get(position).getSoid());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);
                                Intent refreshIntent = new Intent("com.needpay.RefreshReceiver");
                                refreshIntent.setPackage(context.getPackageName());
                                refreshIntent.putExtra("soid", orders.get(position).getSoid());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
        holder.commentView = (TextView) view.findViewById(R.id.tv_order_comment);
        // Opens the comment screen with the order and type 0 and no user; being a plain start, it
        // returns no result.
        holder.commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OrderCommentActivity.class);
                intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                intent.putExtra("type", 0);
                context.startActivity(intent);
            }
        });
        holder.applyRefundView = (TextView) view.findViewById(R.id.tv_apply_refund);
        // Opens CashBackActivity with the order and user, without a request code.
        holder.applyRefundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CashBackActivity.class);
                intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                intent.putExtra("USER", user);
                context.startActivity(intent);
            }
        });
        holder.confirmBuyView = (TextView) view.findViewById(R.id.tv_confirm_buy);
        // Routes like the detail area for statuses 3 and 4, but every other status falls to
        // OrderDetailActivity. For example, a status 2 order goes to the detail screen here rather
        // than to the cash-back screen.
        holder.confirmBuyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orders.get(position).getProcessStatus() == 4) {
                    Intent intent = new Intent(context, OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ORDER_STATUS", 5);
                    activity.startActivityForResult(intent, 100);
                } else if (orders.get(position).getProcessStatus() == 3) {
                    Intent intent = new Intent(context, OrderOkActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    intent.putExtra("USER", user);
                    intent.putExtra("ORDER_STATUS", 4);
                    activity.startActivityForResult(intent, 100);
                } else {
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    intent.putExtra("USER", user);
                    activity.startActivityForResult(intent, 100);
                }
            }
        });
        holder.applyAgainView = (TextView) view.findViewById(R.id.tv_apply_again);
        // Sends type 1 on the finish action with no order data, so every row sends the same
        // broadcast.
        holder.applyAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent("com.FinishReceiver");
                it.setPackage(context.getPackageName());
                it.putExtra("type", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(it);
            }
        });

        // Each text is set only when its value is non-null; otherwise the layout's text stays.
        if (orders.get(position).getTeacherName() != null) {
            holder.titleView.setText(orders.get(position).getTeacherName());
        }

        if (orders.get(position).getSotime() != null) {
            holder.timeView.setText(orders.get(position).getSotime());
        }

        // Needs both parts; for example, time "10:00" and subject "Math" become "10:00 Math". If
        // either is null, the line is left unchanged.
        if (orders.get(position).getOrderTime() != null && orders.get(position).getOrderSubject() != null) {
            holder.subjectView.setText(orders.get(position).getOrderTime() + " " + orders.get(position).getOrderSubject());
        }

        if (orders.get(position).getOrderPrice() != null) {
            // The price is shown as money: a value of 120 becomes "¥120".
            holder.priceView.setText("¥"+orders.get(position).getOrderPrice());
        }

        // 按订单状态显示对应的操作按钮
        if (orders.get(position).getProcessStatus() == 1) {
            // Status 1 leaves cancel and confirm-buy showing. Status 2 leaves only refund, status
            // 3 leaves comment and apply-again, and status 4 leaves delete and apply-again. An
            // unknown status hides nothing and keeps the layout's status text.
            holder.statusView.setText("待付款");
            holder.deleteView.setVisibility(View.GONE);
            holder.applyRefundView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.GONE);
            holder.applyAgainView.setVisibility(View.GONE);
        } else if (orders.get(position).getProcessStatus() == 2) {
            holder.statusView.setText("待使用");
            holder.deleteView.setVisibility(View.GONE);
            holder.cancelView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.GONE);
            holder.applyAgainView.setVisibility(View.GONE);
            holder.confirmBuyView.setVisibility(View.GONE);
        } else if (orders.get(position).getProcessStatus() == 3) {
            holder.statusView.setText("待评价");
            holder.deleteView.setVisibility(View.GONE);
            holder.cancelView.setVisibility(View.GONE);
            holder.applyRefundView.setVisibility(View.GONE);
            holder.confirmBuyView.setVisibility(View.GONE);
        } else if (orders.get(position).getProcessStatus() == 4) {
            holder.statusView.setText("已完成");
            holder.cancelView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.GONE);
            holder.applyRefundView.setVisibility(View.GONE);
            holder.confirmBuyView.setVisibility(View.GONE);
        }

        // A non-empty icon name is appended to the icon service address. Picasso then loads the
        // image in the background, resizes it to 200 by 200, centre-crops it, and shows the
        // default icon while loading or on failure.
        if (orders.get(position).getTeacherIcon() != null && !orders.get(position).getTeacherIcon().equals("")) {
            Picasso.with(context).load("http://www.tutor-service.example/IconService/DoGetIcon?name=" + orders.get(position).getTeacherIcon()).resize(200, 200).placeholder(R.mipmap.myicon).error(R.mipmap.myicon).centerCrop().into(holder.iconView);
        }

        return view;
    }

    /**
     * Holds the row's looked-up views so wiring and binding in getView use the same references.
     */
    private class ViewHolder {
        LinearLayout lineLayout;
        LinearLayout detailLayout;
        ImageView iconView;
        TextView titleView;
        TextView timeView;
        TextView subjectView;
        TextView priceView;
        TextView statusView;
        TextView deleteView;
        TextView cancelView;
        TextView commentView;
        TextView confirmBuyView;
        TextView applyRefundView;
        TextView applyAgainView;
    }
}
