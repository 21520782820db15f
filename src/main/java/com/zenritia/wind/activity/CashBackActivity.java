/*
 * Collects a refund request for one order and sends it to the server. onCreate takes the order and
 * user from the Intent, and initViews fills the teacher, student, time and price views. Tapping
 * the reason row starts CashBackReasonActivity for a result that sets reasonType. Submitting is
 * refused while reasonType is 0; otherwise submitRefund shows a loading dialog and posts the user,
 * order, reason, price and trimmed description. A success reply posts a message to handler, which
 * dismisses the dialog and closes the screen.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ToastUtil;
import com.zenritia.wind.view.CircleImageView;
import com.zenritia.wind.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退款原因
 */
public class CashBackActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout reasonLayout;
    LinearLayout backLayout;
    RelativeLayout submitLayout;

    TextView teacherNameView; //老师
    TextView teacherLicenceView; //牌照
    TextView studentNameView; //学生
    TextView orderTimeView; //预约时间、课程
    TextView orderPriceView; //实付表格
    TextView orderPriceAgainView; //实付，下面的
    TextView tipView;

    CircleImageView teacherIcon; //老师头像
    EditText contentEdit; //补充说明


    public AllStudentOrder order;
    public User user;

    /**
     * 0 means no reason has been chosen yet; onActivityResult sets 1, 2 or 3 from the reason
     * screen's result code, and the value is sent as rsid.
     */
    int reasonType; //退款原因
    /**
     * Endpoint for the refund request, posted with action=save.
     */
    private String refundUrl = "http://www.service.example/Service/DoGetStudentWithDraw";


    /**
     * Must run after order and user are set, because both are dereferenced without null checks.
     * LoadingDialog.init runs first so that submitRefund can later show and dismiss the dialog.
     */
    public void initViews() {
        LoadingDialog.init(this, "");
        reasonLayout = (LinearLayout) findViewById(R.id.lay_refund_reason);
        reasonLayout.setOnClickListener(this);
        backLayout = (LinearLayout) findViewById(R.id.cash_back_layout_back);
        backLayout.setOnClickListener(this);
        submitLayout = (RelativeLayout) findViewById(R.id.rl_refund_submit);
        submitLayout.setOnClickListener(this);
        tipView = (TextView) findViewById(R.id.textView_cash_back_tip);

        teacherNameView = (TextView) findViewById(R.id.textView_cash_back_teacher_name);
        if (order.getTeacherName() != null) {
            teacherNameView.setText(order.getTeacherName());
        }
        teacherLicenceView = (TextView) findViewById(R.id.textView_cash_back_teacher_licence);
        if (order.getTeacherLicence() != null) {
            teacherLicenceView.setText(" " + order.getTeacherLicence() + " ");
        }
        studentNameView = (TextView) findViewById(R.id.textView_cash_back_student_name);
        if (user.getNickname() != null) {
            studentNameView.setText(user.getNickname());
        }
        orderTimeView = (TextView) findViewById(R.id.textView_cash_back_order_time);
        if (order.getOrderTime() != null && order.getOrderSubject() != null) {
            orderTimeView.setText(order.getOrderTime() + " " + order.getOrderSubject());
        }
        orderPriceView = (TextView) findViewById(R.id.textView_cash_back_order_price);
        orderPriceAgainView = (TextView) findViewById(R.id.textView_cash_back_order_price_again);
        // Both price views show the same paid amount, converted to text by string concatenation.
        if (order.getOrderPrice() != null) {
            orderPriceView.setText(order.getOrderPrice() + "");
            orderPriceAgainView.setText(order.getOrderPrice() + "");
        }
        teacherIcon = (CircleImageView) findViewById(R.id.imageview_icon_cash_back);
        if (order.getTeacherIcon() != null) {
            if (!order.getTeacherIcon().equals("")) {
                // Skipped for a null or empty icon name; otherwise Picasso loads the named icon at
                // 200 by 200 with a center crop, showing myicon while loading or on error.
                Picasso.with(this).load("http://www.service.example/IconService/DoGetIcon?name=" + order.getTeacherIcon()).resize(200, 200)
                        .placeholder(R.mipmap.myicon).error(R.mipmap.myicon).centerCrop().into(teacherIcon);
            }
        }
        if (order.getTeacherSex() != null) {
            if (!order.getTeacherSex().equals("")) {
                Drawable couchDrable = getApplicationContext().getResources().getDrawable(R.mipmap.couch_icon);
                // Bounds are set because setCompoundDrawables draws each drawable at its own
                // bounds; without them the icon would not appear.
                couchDrable.setBounds(0, 0, couchDrable.getMinimumWidth(),
                        couchDrable.getMinimumHeight());
                if (order.getTeacherSex().equals("")) {
                    Drawable manDrable = getApplicationContext().getResources().getDrawable(R.mipmap.gender_man);
                    manDrable.setBounds(0, 0, manDrable.getMinimumWidth(),
                            manDrable.getMinimumHeight());
                    teacherNameView.setCompoundDrawables(couchDrable, null, manDrable, null);
                } else if (order.getTeacherSex().equals("")) {
                    Drawable womanDrable = getApplicationContext().getResources().getDrawable(R.mipmap.gender_woman);
                    womanDrable.setBounds(0, 0, womanDrable.getMinimumWidth(),
                            womanDrable.getMinimumHeight());
                    teacherNameView.setCompoundDrawables(couchDrable, null, womanDrable, null);
                }
            }
        }

        // The supplementary description is read only when the form is submitted.
        contentEdit = (EditText) findViewById(R.id.editText_cash_back_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_back_reason);
        order = (AllStudentOrder) getIntent().getSerializableExtra(
                "ALL_STUDENT_ORDER");
        user = (User) getIntent().getSerializableExtra(
                "USER");
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cash_back_layout_back:
                finish();
                break;
            case R.id.lay_refund_reason:
                // Request code 1000 is matched in onActivityResult to pick up the chosen reason.
                startActivityForResult(new Intent(CashBackActivity.this, CashBackReasonActivity.class), 1000);
                break;
            case R.id.rl_refund_submit:
                // A refund without a reason is blocked with a toast and nothing is sent.
                if (reasonType == 0) {
                    ToastUtil.show(getApplicationContext(), "");
                } else {
                    submitRefund();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Maps the reason screen's result codes to reason ids: 3000 to 1, 6000 to 2, 8000 to 3.
        // Any other code, such as the cancel result when the user backs out or submits with
        // nothing ticked, keeps the previous reasonType.
        if (requestCode == 1000) {
            if (resultCode == 3000) {
                reasonType = 1;
                tipView.setText("");
            } else if (resultCode == 6000) {
                reasonType = 2;
                tipView.setText("");
            } else if (resultCode == 8000) {
                reasonType = 3;
                tipView.setText("");
            }
        }
    }

    /**
     * 消息处理器，通过消息回传来处理对话框UI控件
     */
    Handler handler = new Handler() {
        // Message 1 arrives after a successful reply; it closes the loading dialog and finishes
        // this activity, returning to the screen beneath it.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    LoadingDialog.dismiss();
                    CashBackActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Shows the loading dialog, then posts the form asynchronously; the reply handlers below
     * dismiss it.
     */
    private void submitRefund() {
        LoadingDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("action", "save");
        params.put("", user.getId());
        params.put("soid", order.getSoid());
        params.put("rsid", reasonType);
        params.put("total", order.getOrderPrice());
        // The description is sent trimmed, e.g. "  late  " is sent as "late".
        if (contentEdit.getText() != null) {
            params.put("description", contentEdit.getText().toString().trim());
        } else {
            params.put("description", "");
        }

        Log.i(getClass().getName(), params.toString());
        client.post(refundUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset and parsed as a JSON
                // object with code and msg fields.
                String str = new String(responseBody);
                Log.i("str=", str);

                if (str != null) {
                    try {
                        JSONObject jo = new JSONObject(str);
                        // On code success the server's msg is shown and message 1 goes to handler,
                        // which closes the dialog and the screen. On failure the dialog is closed
                        // and msg is shown, but the screen stays open so the user can try again.
                        if (jo.getString("code").equals("success")) {
                            Toast.makeText(getApplicationContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
                            Message msg = Message.obtain(handler, 1);
                            handler.sendMessage(msg);
                        } else if (jo.getString("code").equals("failure")) {
                            LoadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or that lacks code or msg, only
                        // dismisses the dialog; the screen stays open.
                        LoadingDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network or HTTP error shows a toast and dismisses the dialog, leaving the form
                // as it was filled in.
                Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT)
                        .show();
                LoadingDialog.dismiss();
            }
        });
    }
}
