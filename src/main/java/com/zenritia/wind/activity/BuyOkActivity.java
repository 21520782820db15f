/*
 * Shows the confirmation screen after a booking is paid. Order number, booking time, order time
 * and payment method arrive as string extras and are written straight into their views. The order
 * and user extras are never displayed here; they are only forwarded, together with the pay string,
 * when the user opens the order in ApplyCashBackActivity. Booking again sends result code 300 back
 * to the caller before closing.
 */
package com.zenritia.wind.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ToastUtil;

public class BuyOkActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout backLayout;
    TextView viewOrderButton; //查看订单
    TextView orderAgainButton; //再次预约
    TextView copyButton; //复制订单号按钮
    TextView orderNoView; //订单号
    TextView orderTimeView; //预约时间
    TextView timeView; //下单时间
    TextView payView;

    public AllStudentOrder order;
    public User user;
    /**
     * These defaults are replaced in onCreate by getStringExtra, which yields null for any missing
     * extra.
     */
    String orderTime = "";
    String orderNo = "";
    String time = "";
    String pay = "";

    /**
     * Runs after onCreate has read every extra; each text view simply shows the matching string.
     */
    public void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.buy_ok_layout_back);
        backLayout.setOnClickListener(this);
        viewOrderButton = (TextView) findViewById(R.id.tv_view_order);
        viewOrderButton.setOnClickListener(this);
        orderAgainButton = (TextView) findViewById(R.id.tv_order_again);
        orderAgainButton.setOnClickListener(this);
        copyButton = (TextView) findViewById(R.id.tv_buy_ok_copy);
        copyButton.setOnClickListener(this);
        orderNoView = (TextView) findViewById(R.id.tv_buy_ok_order_no);
        orderNoView.setText(orderNo);
        orderTimeView = (TextView) findViewById(R.id.tv_buy_ok_order_time);
        orderTimeView.setText(orderTime);
        timeView = (TextView) findViewById(R.id.tv_buy_ok_time);
        timeView.setText(time);
        payView = (TextView) findViewById(R.id.tv_buy_ok_pay);
        payView.setText(pay);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_ok);
        orderTime = getIntent().getStringExtra("order_time");
        orderNo = getIntent().getStringExtra("order_no");
        time = getIntent().getStringExtra("time");
        pay = getIntent().getStringExtra("pay");
        order = (AllStudentOrder) getIntent().getSerializableExtra(
                "ALL_STUDENT_ORDER");
        user = (User) getIntent().getSerializableExtra(
                "USER");
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_ok_layout_back:
                finish();
                break;
            case R.id.tv_order_again:   //再次预约
                // Result 300 tells an activity that started this one for a result that the user
                // wants to book again; a caller that used plain startActivity never receives it.
                setResult(300);
                finish();
                break;
            case R.id.tv_view_order:    //查看订单
                // Passing pay lets ApplyCashBackActivity show the payment method and hide its
                // refund confirm button when pay is non-empty.
                Intent intent = new Intent(BuyOkActivity.this, ApplyCashBackActivity.class);
                intent.putExtra("ALL_STUDENT_ORDER", order);
                intent.putExtra("USER", user);
                intent.putExtra("pay", pay);
                startActivity(intent);
                break;
            case R.id.tv_buy_ok_copy:   //复制订单号
                copyOrderNo();
                break;
        }
    }

    /**
     * Copies the order number as it is displayed and confirms with a toast.
     */
    private void copyOrderNo() {
        ClipboardManager cmb = (ClipboardManager)
                this.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(orderNoView.getText());
        ToastUtil.show(getApplicationContext(), "成功复制订单号！");
    }

}
