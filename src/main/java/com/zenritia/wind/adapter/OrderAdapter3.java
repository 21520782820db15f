/*
 * Renders each paid order as a list row with the teacher, times, subject, price and status, and
 * wires each button to a screen or a local broadcast. getView builds the row from
 * orders.get(position), chooses a label and visible buttons from getProcessStatus (1 to 4), and
 * loads the teacher icon with Picasso. Handlers look the order up again when clicked, so a list
 * swapped in by setOrders is what they act on. Detail and confirmation screens are started through
 * the activity with request code 100. Unlike the class adapter, no ISCLASS extra is sent, and a
 * status 2 row opens the cash-back application screen instead of the detail screen.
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

public class OrderAdapter3 extends BaseAdapter {
    /**
     * Used to inflate rows, build dialogs, show toasts, send local broadcasts and start screens
     * that return no result.
     */
    Context context;
    /**
     * Target of startActivityForResult, so results under request code 100 are delivered to this
     * activity.
     */
    Activity activity;
    /**
     * Row source: getCount returns its size, and position indexes into it.
     */
    ArrayList<AllStudentOrder> orders;
    int listType;
    /**
     * Forwarded as the USER extra to the detail, confirmation, cash-back and refund screens.
     */
    User user;

    public OrderAdapter3(Activity activity, Context context, ArrayList<AllStudentOrder> orders, int listType, User user) {
        this.context = context;
        this.activity = activity;
        this.orders = orders;
        this.listType = listType;
        this.user = user;
    }

    /**
     * Replaces the list reference only; the ListView redraws after notifyDataSetChanged is called
     * on this adapter.
     */
    public void setOrders(ArrayList<AllStudentOrder> orders) {
        this.orders = orders;
    }

    @Override
    public int getCount() {
        // Needs a non-null list, otherwise this call throws.
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row position doubles as the id.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and holder from the order layout. Every button then
        // starts from the layout's visibility before the status branch below hides some of them.
        View itemView = LayoutInflater.from(context).inflate(R.layout.listview_needuse_order_item, null);
        ViewHolder holder = new ViewHolder();
        holder.lineLayout = (LinearLayout) itemView.findViewById(R.id.lay_line_1);
        holder.iconView = (ImageView) itemView.findViewById(R.id.listview_item_order_imageview_icon);
        holder.titleView = (TextView) itemView.findViewById(R.id.listview_order_item_textView_title);
        holder.timeView = (TextView) itemView.findViewById(R.id.tv_order_list_item_order_time);
        holder.subjectView = (TextView) itemView.findViewById(R.id.tv_order_list_item_order_subject);
        holder.priceView = (TextView) itemView.findViewById(R.id.tv_order_list_item_order_price);
        holder.statusView = (TextView) itemView.findViewById(R.id.tv_my_order_status);
        holder.detailLayout = (LinearLayout) itemView.findViewById(R.id.lay_enter_order_detail);
        // Row-body tap: statuses 3 and 4 go to confirmation, 1 goes to detail, 2 goes to
        // cash-back, and any other value does nothing.
        holder.detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ORDER_STATUS is one above the process status: 4 sends 5, and 3 sends 4.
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
                    {
                        Intent intent = new Intent(context, OrderDetailActivity.class);
                        intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                        intent.putExtra("USER", user);
                        activity.startActivityForResult(intent, 100);
                    }
                } else if (orders.get(position).getProcessStatus() == 2) {
                    // Status 2 uses startActivity, so unlike the other branches no result returns
                    // under code 100.
                    Intent intent = new Intent(context, ApplyCashBackActivity.class);
                    intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                    intent.putExtra("USER", user);
                    activity.startActivity(intent);
                }

            }
        });
        holder.deleteView = (TextView) itemView.findViewById(R.id.tv_order_delete);
        // Delete first asks for confirmation.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context).setTitle("删除订单")
                        .setMessage("确定删除订单？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The confirm button only shows a toast with the title text.
                                ToastUtil.show(context, "删除订单");
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // Empty handler: choosing 取消 just dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();

            }
        });
        holder.cancelView = (TextView) itemView.findViewById(R.id.tv_order_cancel);
        // After confirmation, cancel broadcasts the order's soid locally.
        holder.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context).setTitle("取消订单")
                        .setMessage("确定取消订单？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The action differs from the class adapter's, so only receivers
                                // registered for this action hear it.
                                Intent intent = new Intent("com.needuse.DeleteReceiver");
                                intent.putExtra("soid", orders.get(position).getSoid());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();

            }
        });
        holder.commentView = (TextView) itemView.findViewById(R.id.tv_order_comment);
        holder.commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OrderCommentActivity.class);
                intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                // type 0 tells the comment screen this is a plain order; the class adapter sends
                // 1.
                intent.putExtra("type", 0);
                context.startActivity(intent);
            }
        });
        holder.refundView = (TextView) itemView.findViewById(R.id.tv_apply_refund);
        holder.refundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens refund with the order and the user and expects no result.
                Intent intent = new Intent(context, CashBackActivity.class);
                intent.putExtra("ALL_STUDENT_ORDER", orders.get(position));
                intent.putExtra("USER", user);
                context.startActivity(intent);
            }
        });
        holder.confirmBuyView = (TextView) itemView.findViewById(R.id.tv_confirm_buy);
        // Statuses 3 and 4 go to confirmation as in the row-body handler. All other statuses,
        // including 2 and unknown values, go to the detail screen, unlike the row body where 2
        // opens cash-back.
        holder.confirmBuyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        holder.applyAgainView = (TextView) itemView.findViewById(R.id.tv_apply_again);
        holder.applyAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Broadcasts type 1 with no order fields, so the receiver cannot tell which row
                // was tapped.
                Intent intent = new Intent("com.FinishReceiver");
                intent.putExtra("type", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        // Text views are filled only for non-null values and otherwise keep the layout's text.
        if (orders.get(position).getTeacherName() != null) {
            holder.titleView.setText(orders.get(position).getTeacherName());
        }
        if (orders.get(position).getSotime() != null) {
            holder.timeView.setText(orders.get(position).getSotime());
        }
        // Joined with one space only when both are present; a null in either leaves the view
        // unchanged.
        if (orders.get(position).getOrderTime() != null && orders.get(position).getOrderSubject() != null) {
            holder.subjectView.setText(orders.get(position).getOrderTime() + " " + orders.get(position).getOrderSubject());
        }
        if (orders.get(position).getOrderPrice() != null) {
            // Prefixed with ¥, so a price of 12 shows as "¥12".
            holder.priceView.setText("¥" + orders.get(position).getOrderPrice());
        }
        // Status 1 is labelled 待付款 (awaiting payment) and keeps only cancel and confirm. Unknown
        // statuses get no label and keep every button.
        if (orders.get(position).getProcessStatus() == 1) {
            holder.statusView.setText("待付款");
            holder.deleteView.setVisibility(View.GONE);
            holder.refundView.setVisibility(View.GONE);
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
            holder.refundView.setVisibility(View.GONE);
            holder.confirmBuyView.setVisibility(View.GONE);
        } else if (orders.get(position).getProcessStatus() == 4) {
            {
                holder.statusView.setText("已完成");
            }
            holder.cancelView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.GONE);
            holder.refundView.setVisibility(View.GONE);
            holder.confirmBuyView.setVisibility(View.GONE);
        }
        // Icons load only for a non-null, non-empty name, sized 200 by 200 and center-cropped,
        // with myicon shown as the placeholder and on error.
        if (orders.get(position).getTeacherIcon() != null && !orders.get(position).getTeacherIcon().equals("")) {
            Picasso.with(context).load("http://www.service.example/IconService/DoGetIcon?name=" + orders.get(position).getTeacherIcon()).resize(200, 200).placeholder(R.mipmap.myicon).error(R.mipmap.myicon).centerCrop().into(holder.iconView);
        }
        return itemView;
    }

    /**
     * Groups one row's views for binding inside a single getView call.
     */
    private class ViewHolder {
        LinearLayout lineLayout, detailLayout;
        TextView titleView, confirmBuyView, refundView, applyAgainView, commentView, cancelView,
                statusView, deleteView, timeView, subjectView, priceView;
        ImageView iconView;
    }
}
