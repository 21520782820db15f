/*
 * Shows a booking summary and submits it as an order. onCreate reads the coach, the user, otid and
 * the start/end indexes from the intent. initViews reads the displayed time and total price
 * straight from the intent, and only the ids and indexes are sent. Submitting shows the loading
 * dialog and posts action save. On a success code the handler toasts the server message, sets
 * result 300 and closes; every other outcome dismisses the dialog and leaves the screen open.
 */
package com.zenritia.wind.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elyb2018.aleka.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.Teacher;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ToastUtil;
import com.zenritia.wind.view.CircleImageView;
import com.zenritia.wind.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * 确认预约: 显示教练、时间和总价, 提交后下单 (待付款), 返回 300 让教练详情页一并关闭.
 */
public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {
    private Teacher teacher;
    private User user;
    /**
     * otid, startIndex and endIndex default to 0 when absent and are forwarded unchanged to the
     * server.
     */
    private int otid;
    private int startIndex;
    private int endIndex;
    private String saveUrl = "http://www.service.example/LeCaService/DoGetStudentOrder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        teacher = (Teacher) getIntent().getSerializableExtra("TEACHER");
        user = (User) getIntent().getSerializableExtra("user");
        otid = getIntent().getIntExtra("otid", 0);
        startIndex = getIntent().getIntExtra("startIndex", 0);
        endIndex = getIntent().getIntExtra("endIndex", 0);
        initViews();
    }

    private void initViews() {
        // The dialog is created once here, and the later show and dismiss calls take no arguments
        // and rely on it. Below, a missing price extra shows as "¥0.0" because getDoubleExtra
        // defaults to 0.
        LoadingDialog.create(this, "正在提交订单...");
        ((LinearLayout) findViewById(R.id.confirm_order_layout_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_confirm_order_submit)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_confirm_order_name)).setText(teacher.getName());
        ((TextView) findViewById(R.id.tv_confirm_order_time)).setText(getIntent().getCharSequenceExtra("time"));
        ((TextView) findViewById(R.id.tv_confirm_order_price)).setText("¥" + getIntent().getDoubleExtra("totalPrice", 0));
        // The icon name is appended to the icon endpoint's query. Picasso resizes the image to
        // 200×200, centre-crops it, and uses the default avatar both while loading and on error.
        Picasso.with(this)
                .load("http://www.service.example/LeCaService/DoGetIcon?name=" + teacher.getIcon())
                .resize(200, 200)
                .placeholder(R.mipmap.myicon)
                .error(R.mipmap.myicon)
                .centerCrop()
                .into((CircleImageView) findViewById(R.id.imageview_confirm_order_icon));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_order_layout_back:
                finish();
                break;
            case R.id.tv_confirm_order_submit:
                // The dialog is shown before posting, and each response path below dismisses it.
                LoadingDialog.show();
                saveOrder();
                break;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is handled, and obj is the server's message text.
            if (msg.what == 1) {
                LoadingDialog.dismiss();
                ToastUtil.show(getApplicationContext(), (String) msg.obj);
                setResult(300);
                finish();
            }
        }
    };

    private void saveOrder() {
        // A new client is made per submit with the library's default timeout, unlike the 5000 ms
        // used on other screens.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sid", user.getId());
        params.put("tid", teacher.getTid());
        params.put("otid", otid);
        params.put("startIndex", startIndex);
        params.put("endIndex", endIndex);
        params.put("action", "save");
        client.post(saveUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    if (jsonObject.getString("code").equals("success")) {
                        // Success is forwarded to the handler rather than finishing here, with the
                        // server's msg as obj.
                        Message msg = Message.obtain(handler, 1, jsonObject.getString("msg"));
                        handler.sendMessage(msg);
                    } else {
                        LoadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply dismisses the dialog silently, with no toast.
                    LoadingDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                LoadingDialog.dismiss();
            }
        });
    }
}
