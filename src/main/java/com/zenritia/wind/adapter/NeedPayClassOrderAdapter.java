/*
 * Binds a list of class-hour orders to list rows, filling in the teacher name, time, subject and a
 * price counted in class hours. Each order's processStatus decides two things: which status label
 * and action buttons stay visible, and which screen the detail area and the confirm button open.
 * Screens started with startActivityForResult go through the held Activity with request code 100,
 * so that Activity's onActivityResult sees their outcome. The comment and refund screens are
 * started from the Context instead. Cancelling an order leaves the list untouched here; it sends
 * local broadcasts carrying the order's soid for registered receivers to act on.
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
import com.zenritia.wind.activity.CashBackActivity;
import com.zenritia.wind.activity.OrderCommentActivity;
import com.zenritia.wind.activity.OrderDetailActivity;
import com.zenritia.wind.activity.OrderOkActivity;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ToastUtil;

import java.util.ArrayList;

public class NeedPayClassOrderAdapter extends BaseAdapter {
    Context context;// 运行上下文
    /**
     * Held apart from context because startActivityForResult is an Activity method. Results of
     * screens opened with request code 100 come back to this Activity.
     */
    Activity activity;
    ArrayList<AllStudentOrder> orders; // 订单集合
    int mode;
    /**
     * Forwarded as the "USER" extra to the OK, detail and refund screens. The comment screen does
     * not receive it.
     */
    User user;

    //构造器
    public NeedPayClassOrderAdapter(Activity activity, Context context, ArrayList<AllStudentOrder> orders, int mode, User user) {
        this.context = context;
        this.activity = activity;
        this.orders = orders;
        this.mode = mode;
        this.user = user;
    }

    /**
     * Replaces the list reference without notifying the list view, so call notifyDataSetChanged
     * afterwards for rows to redraw. Listeners already bound look up their index in whichever list
     * is current when clicked.
     */
    public void setOrders(ArrayList<AllStudentOrder> orders) {
        this.orders = orders;
    }

    // 获得item的个数
    @Override
    public int getCount() {
        // A null list throws here, so the constructor and setOrders need a non-null list. An empty
        // list yields zero rows.
        return orders.size();
    }

    // 获得item
    @Override
    public Object getItem(int i) {
        // Returns the AllStudentOrder at that index; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return orders.get(i);
    }

    // 获得item的ID
    @Override
    public long getItemId(int i) {
        // The row position doubles as the ID, so an ID follows the slot, not the order, when the
        // list is reordered.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call. Each button therefore starts with the layout's
        // own visibility before the status checks further down hide some of them.
        View view = LayoutInflater.from(context).inflate(
                R.layout.listview_needpay_class_order_item, null);

        // The holder just groups this call's views; it is not stored on the row as a tag.
        NeedPayClassOrderViewHolder holder = new NeedPayClassOrderViewHolder();
        holder.lineLayout = (LinearLayout) view
                .findViewById(R.id.lay_line_1);
        holder.iconView = (ImageView) view
                .findViewById(R.id.listview_item_order_imageview_icon);
        holder.titleView = (TextView) view
                .findViewById(R.id.listview_order_item_textView_title);
        holder.timeView = (TextView) view
                .findViewById(R.id.tv_order_list_item_order_time);
        holder.subjectView = (TextView) view
                .findViewById(R.id.tv_order_list_item_order_subject);
        holder.priceView = (TextView) view
                .findViewById(R.id.tv_order_list_item_order_price);
        holder.statusView = (TextView) view
                .findViewById(R.id.tv_my_order_status);


        holder.enterDetailLayout = (LinearLayout) view
                .findViewById(R.id.lay_enter_order_detail);
        holder.enterDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status is read at click time from the current list, not the value seen when
                // the row was drawn. Status 4 opens the OK screen with ORDER_STATUS 5, and status
                // 3 opens it with 4. Statuses 1 and 2 open the detail screen, and any other value
                // does nothing. Every branch sends ISCLASS 1.
                if (orders.get(position).getProcessStatus() == 4) {
                    Intent toOrderOkActivityIntent = new Intent(context, OrderOkActivity.class);
                    // Putting the order in an extra needs AllStudentOrder to be Serializable or
                    // Parcelable.
                    toOrderOkActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    toOrderOkActivityIntent.putExtra("USER", user);
                    toOrderOkActivityIntent.putExtra("ISCLASS", 1);
                    toOrderOkActivityIntent.putExtra("ORDER_STATUS", 5);
                    activity.startActivityForResult(toOrderOkActivityIntent, 100);
                } else if (orders.get(position).getProcessStatus() == 3) {
                    Intent toOrderOkActivityIntent = new Intent(context, OrderOkActivity.class);
                    toOrderOkActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    toOrderOkActivityIntent.putExtra("USER", user);
                    toOrderOkActivityIntent.putExtra("ISCLASS", 1);
                    toOrderOkActivityIntent.putExtra("ORDER_STATUS", 4);
                    activity.startActivityForResult(toOrderOkActivityIntent, 100);
                } else if (orders.get(position).getProcessStatus() == 1) {
                    Intent toOrderDetailActivityIntent = new Intent(context, OrderDetailActivity.class);
                    toOrderDetailActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    toOrderDetailActivityIntent.putExtra("USER", user);
                    toOrderDetailActivityIntent.putExtra("ISCLASS", 1);
                    activity.startActivityForResult(toOrderDetailActivityIntent, 100);
                } else if (orders.get(position).getProcessStatus() == 2) {
                    Intent toOrderDetailActivityIntent = new Intent(context, OrderDetailActivity.class);
                    toOrderDetailActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    toOrderDetailActivityIntent.putExtra("USER", user);
                    toOrderDetailActivityIntent.putExtra("ISCLASS", 1);
                    activity.startActivityForResult(toOrderDetailActivityIntent, 100);
                }
            }
        });

        holder.deleteView = (TextView) view
                .findViewById(R.id.tv_order_delete);
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positive button's handler shows a toast. The negative button has an empty
                // handler, so pressing it just dismisses the dialog.
                new AlertDialog.Builder(context)
                        .setTitle("删除订单")//设置标题
                        .setMessage("确定删除订单？")//设置内容
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ToastUtil.show(context, "删除订单");
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        });
        holder.cancelView = (TextView) view
                .findViewById(R.id.tv_order_cancel);
        // Nothing is sent until the user confirms in the dialog; choosing the negative button
        // dismisses it with no effect.
        holder.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("取消订单")//设置标题
                        .setMessage("确定取消订单？")//设置内容
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ToastUtil.show(context, "取消订单");
                                // Sends two local broadcasts with the same soid, first under the
                                // class delete action and then under the class refresh action.
                                // LocalBroadcastManager delivers them only to receivers registered
                                // with it in this process. The list here stays unchanged until
                                // such a receiver updates it.
                                Intent deleteIntent = new Intent("com.needpay.class.DeleteReceiver");
                                deleteIntent.putExtra("soid", orders.get(position).getSoid());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);
                                Intent refreshIntent = new Intent("com.all.class.RefreshReceiver");
                                refreshIntent.putExtra("soid", orders.get(position).getSoid());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        });
        holder.commentView = (TextView) view
                .findViewById(R.id.tv_order_comment);
        holder.commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toOrderCommentActivityIntent = new Intent(context, OrderCommentActivity.class);
                toOrderCommentActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                // Sends type 1 and no USER extra. Because the screen is started from the Context,
                // no result returns to the Activity.
                toOrderCommentActivityIntent.putExtra("type", 1);
                context.startActivity(toOrderCommentActivityIntent);
            }
        });
        holder.applyRefundView = (TextView) view
                .findViewById(R.id.tv_apply_refund);
        holder.applyRefundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started from the Context with no request code, so the list's Activity gets no
                // result from the refund screen.
                Intent toCashBackActivityIntent = new Intent(context, CashBackActivity.class);
                toCashBackActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                toCashBackActivityIntent.putExtra("USER", user);
                context.startActivity(toCashBackActivityIntent);
            }
        });
        holder.confirmBuyView = (TextView) view
                .findViewById(R.id.tv_confirm_buy);
        holder.confirmBuyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes statuses 4 and 3 the same way as the detail area. Every other value,
                // including 0 or unknown ones, falls through to the detail screen instead of doing
                // nothing.
                if (orders.get(position).getProcessStatus() == 4) {
                    Intent toOrderOkActivityIntent = new Intent(context, OrderOkActivity.class);
                    toOrderOkActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    toOrderOkActivityIntent.putExtra("USER", user);
                    toOrderOkActivityIntent.putExtra("ISCLASS", 1);
                    toOrderOkActivityIntent.putExtra("ORDER_STATUS", 5);
                    activity.startActivityForResult(toOrderOkActivityIntent, 100);
                } else if (orders.get(position).getProcessStatus() == 3) {
                    Intent toOrderOkActivityIntent = new Intent(context, OrderOkActivity.class);
                    toOrderOkActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    toOrderOkActivityIntent.putExtra("USER", user);
                    toOrderOkActivityIntent.putExtra("ISCLASS", 1);
                    toOrderOkActivityIntent.putExtra("ORDER_STATUS", 4);
                    activity.startActivityForResult(toOrderOkActivityIntent, 100);
                } else {
                    Intent toOrderDetailActivityIntent = new Intent(context, OrderDetailActivity.class);
                    toOrderDetailActivityIntent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    toOrderDetailActivityIntent.putExtra("USER", user);
                    toOrderDetailActivityIntent.putExtra("ISCLASS", 1);
                    activity.startActivityForResult(toOrderDetailActivityIntent, 100);
                }
            }
        });
        holder.applyAgainView = (TextView) view
                .findViewById(R.id.tv_apply_again);
        holder.applyAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a local broadcast with type 1 for whatever receiver is registered under
                // this action; the adapter itself opens no screen.
                Intent finishIntent = new Intent("com.MyClassActivity.FinishReceiver");
                finishIntent.putExtra("type", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
            }
        });

        // Each text is set only when its source is non-null, so a null field leaves the layout's
        // default text in place.
        if (orders.get(position).getTeacherName() != null) {
            holder.titleView.setText(orders.get(position).getTeacherName());
        }
        if (orders.get(position).getSotime() != null) {
            holder.timeView.setText(orders.get(position).getSotime());
        }
        // Both parts must be non-null; for example, orderTime "10:00" and subject "Math" show as
        // "10:00 Math".
        if (orders.get(position).getOrderTime() != null && orders.get(position).getOrderSubject() != null) {
            holder.subjectView.setText(orders.get(position).getOrderTime() + " " + orders.get(position).getOrderSubject());
        }
        if (orders.get(position).getOrderPrice() != null) {
            // Appends the class-hour unit, so a price of "3" shows as "3课时".
            holder.priceView.setText(orders.get(position).getOrderPrice() + "课时");
        }
        // Each status sets its label and hides the buttons that don't apply. A status outside 1..4
        // leaves the label and all buttons as inflated. Status 1 (awaiting confirmation) keeps
        // cancel and confirm.
        if (orders.get(position).getProcessStatus() == 1) {
            holder.statusView.setText("待确认");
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
        // Skipped for a null or empty name, so the row keeps the layout's image. Otherwise the
        // icon is fetched by name, scaled to 200 by 200 with center cropping. The default icon
        // shows while loading and on failure.
        if (orders.get(position).getTeacherIcon() != null && !orders.get(position).getTeacherIcon().equals("")) {
            Picasso.with(context)
                    .load("http://icons.example/IconService/DoGetIcon?name=" + orders.get(position).getTeacherIcon())
                    .resize(200, 200).placeholder(R.mipmap.myicon).error(R.mipmap.myicon)
                    .centerCrop().into(holder.iconView);
        }
        return view;
    }

    /**
     * Holds the row's views for one getView call; the fields are filled in getView and read only
     * there.
     */
    private class NeedPayClassOrderViewHolder {
        LinearLayout lineLayout;
        LinearLayout enterDetailLayout;
        ImageView iconView;
        TextView titleView;
        TextView timeView;
        TextView subjectView;
        TextView priceView;
        TextView deleteView;//删除
        TextView cancelView;//取消订单
        TextView commentView;//评价
        TextView applyRefundView;//申请退款
        TextView confirmBuyView;
        TextView applyAgainView;//再次申请
        TextView statusView;
    }
}
