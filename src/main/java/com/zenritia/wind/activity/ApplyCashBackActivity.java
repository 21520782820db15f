/*
 * Shows the detail of one booked lesson order and lets the user start a refund or copy the order
 * number. onCreate reads the order, the user and an optional pay string from the launching Intent,
 * then initViews binds each view and fills it from those three values, so both the order and user
 * extras must be present before initViews runs. The refund confirm button opens CashBackActivity
 * with the same order and user. A non-empty pay string replaces the pay-type text and hides that
 * button. Clicks from the back bar, confirm button and copy button are all routed through onClick.
 */
package com.zenritia.wind.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class ApplyCashBackActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout backLayout;
    TextView refundConfirmView; //确认退款
    TextView copyButton; //复制订单号按钮
    TextView orderNoView; //订单号
    TextView teacherNameView; //老师
    TextView teacherLicenceView; //牌照
    TextView studentNameView; //学生
    TextView orderTimeView; //预约时间、课程
    TextView priceView; //退款金额
    TextView timeView; //申请时间
    TextView payTypeView; //退款方式
    CircleImageView teacherIcon; //老师头像

    /**
     * Set from the ALL_STUDENT_ORDER extra in onCreate; initViews reads it without a null check,
     * so that extra must be present.
     */
    public AllStudentOrder order;
    /**
     * Set from the USER extra; only the nickname is shown here, and the object is forwarded
     * unchanged when a refund is started.
     */
    public User user;
    /**
     * Overwritten in onCreate by getStringExtra, which yields null when the extra is missing; the
     * check near the end of initViews allows for that.
     */
    String pay = ""; //支付方式

    /**
     * Looks up each view and writes into it only when the matching order field is non-null,
     * leaving the layout's own text otherwise. It must run after setContentView and after order,
     * user and pay are assigned, which is the order onCreate uses.
     */
    public void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.apply_cash_back_layout_back);
        backLayout.setOnClickListener(this);
        refundConfirmView = (TextView) findViewById(R.id.tv_refund_confirm);
        refundConfirmView.setOnClickListener(this);
        copyButton = (TextView) findViewById(R.id.tv_cash_back_copy);
        copyButton.setOnClickListener(this);
        orderNoView = (TextView) findViewById(R.id.tv_cash_back_order_no);

        teacherNameView = (TextView) findViewById(R.id.textView_apply_cash_back_teacher_name);
        if (order.getTeacherName() != null) {
            teacherNameView.setText(order.getTeacherName());
        }
        teacherLicenceView = (TextView) findViewById(R.id.textView_apply_cash_back_teacher_licence);
        if (order.getTeacherLicence() != null) {
            // The licence is padded with one space on each side, e.g. AB123 becomes " AB123 ".
            teacherLicenceView.setText(" " + order.getTeacherLicence() + " ");
        }
        studentNameView = (TextView) findViewById(R.id.textView_apply_cash_back_student_name);
        if (user.getNickname() != null) {
            studentNameView.setText(user.getNickname());
        }
        orderTimeView = (TextView) findViewById(R.id.textView_apply_cash_back_order_time);
        // Time and subject share one line joined by a space, e.g. 10:00 and Maths give "10:00
        // Maths"; if either is null the view keeps its layout text.
        if (order.getOrderTime() != null && order.getOrderSubject() != null) {
            orderTimeView.setText(order.getOrderTime() + " " + order.getOrderSubject());
        }
        priceView = (TextView) findViewById(R.id.textView_apply_cash_back_price);
        if (order.getOrderPrice() != null) {
            // String concatenation turns the price object into text through its toString.
            priceView.setText(order.getOrderPrice() + "");
        }

        teacherIcon = (CircleImageView) findViewById(R.id.imageview_icon_apply_cash_back);
        // The network load is skipped when the icon name is null or empty, so the layout's default
        // image stays. Otherwise Picasso fetches the named icon from the icon service, scales it
        // to 200 by 200 with a center crop, and shows myicon while loading or on error.
        if (order.getTeacherIcon() != null) {
            if (!order.getTeacherIcon().equals("")) {
                Picasso.with(this).load("http://www.service.example/IconService/DoGetIcon?name=" + order.getTeacherIcon()).resize(200, 200).
                        placeholder(R.mipmap.myicon).error(R.mipmap.myicon).centerCrop().into(teacherIcon);
            }
        }
        if (order.getTeacherSex() != null) {
            if (!order.getTeacherSex().equals("")) {
                Drawable couchDrable = getApplicationContext().getResources().getDrawable(R.mipmap.couch_icon);
                // setCompoundDrawables draws each drawable at its own bounds, so the bounds are
                // set to the drawable's minimum size first; without this the icon would have empty
                // bounds and not appear.
                couchDrable.setBounds(0, 0, couchDrable.getMinimumWidth(),
                        couchDrable.getMinimumHeight());
                if (order.getTeacherSex().equals("")) {
                    Drawable manDrable = getApplicationContext().getResources().getDrawable(R.mipmap.gender_man);
                    manDrable.setBounds(0, 0, manDrable.getMinimumWidth(),
                            manDrable.getMinimumHeight());
                    // The coach icon sits to the left of the teacher name and the gender icon to
                    // the right.
                    teacherNameView.setCompoundDrawables(couchDrable, null, manDrable, null);
                } else if (order.getTeacherSex().equals("")) {
                    Drawable womanDrable = getApplicationContext().getResources().getDrawable(R.mipmap.gender_woman);
                    womanDrable.setBounds(0, 0, womanDrable.getMinimumWidth(),
                            womanDrable.getMinimumHeight());
                    teacherNameView.setCompoundDrawables(couchDrable, null, womanDrable, null);
                }
            }
        }
        if (order.getOrderNo() != null) {
            orderNoView.setText(order.getOrderNo());
        }
        timeView = (TextView) findViewById(R.id.textView_apply_cash_back_time);
        if (order.getSotime() != null) {
            timeView.setText(order.getSotime());
        }
        payTypeView = (TextView) findViewById(R.id.textView_apply_cash_back_pay_type);
        // Pay types 1 and 2 both make the refund confirm button visible if the layout had it gone;
        // any other value leaves its visibility unchanged.
        if (order.getPayType() == 1) {
            payTypeView.setText("");
            if (refundConfirmView.getVisibility() == View.GONE) {
                refundConfirmView.setVisibility(View.VISIBLE);
            }
        } else if (order.getPayType() == 2) {
            payTypeView.setText("");
            if (refundConfirmView.getVisibility() == View.GONE) {
                refundConfirmView.setVisibility(View.VISIBLE);
            }
        }
        // When the pay-type text is blank after trimming and a non-empty pay string was passed in,
        // that string is shown instead, the refund button is hidden and the price is written
        // again. The null check covers a launch without the pay extra.
        if (payTypeView.getText().toString().trim().equals("") && pay!= null && !pay.equals("") ) {
            payTypeView.setText(pay);
            if (refundConfirmView.getVisibility() == View.VISIBLE) {
                refundConfirmView.setVisibility(View.GONE);
            }
            if (order.getOrderPrice() != null) {
                priceView.setText(order.getOrderPrice() + "");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_cash_back);
        // Order and user must be read before initViews, which dereferences both.
        order = (AllStudentOrder) getIntent().getSerializableExtra(
                "ALL_STUDENT_ORDER");
        user = (User) getIntent().getSerializableExtra(
                "USER");
        pay = getIntent().getStringExtra("pay");
        initViews();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id for the back bar, the refund confirm button and the copy button
        // registered in initViews.
        switch (v.getId()) {
            case R.id.apply_cash_back_layout_back:
                finish();
                break;
            case R.id.tv_refund_confirm:    //确认退款
                // Only the order and user are forwarded; the pay string is not passed on to the
                // refund screen.
                Intent intent = new Intent(ApplyCashBackActivity.this, CashBackActivity.class);
                intent.putExtra("ALL_STUDENT_ORDER", order);
                intent.putExtra("USER", user);
                startActivity(intent);
                break;
            case R.id.tv_cash_back_copy: //复制订单号
                copyOrderNo();
                break;
        }
    }

    /**
     * Copies whatever the order number view currently shows, which is the layout's text if the
     * order had no number, and confirms with a toast.
     */
    private void copyOrderNo() {
        ClipboardManager cmb = (ClipboardManager)
                this.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(orderNoView.getText());
        ToastUtil.show(getApplicationContext(), "成功复制订单号！");
    }

}
