/*
 * Lets a student rate and comment on one order, then tells the order lists about it. onCreate
 * reads the AllStudentOrder extra and the type flag before initViews, which shows the teacher
 * name. Tapping submit posts the order's soid, the star count and the trimmed text. On a "success"
 * code the callback sends message 1 to handler, which dismisses the dialog, broadcasts the soid
 * through LocalBroadcastManager under two actions chosen by type, and closes the screen. Any other
 * outcome only dismisses the dialog and keeps the screen open.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elyb2018.aleka.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价订单
 */
public class OrderCommentActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout backLayout;
    RelativeLayout submitLayout;
    TextView teacherNameView; //老师
    RatingBar starBar; //星级
    EditText contentEdit; //评价内容

    public AllStudentOrder order;
    int type; //1 课时订单，0 预约订单
    private String commentUrl = "http://www.service.example/service/DoGetStudentComment";

    public void initViews() {
        // init runs here, before any click can reach submitComment, which later calls
        // LoadingDialog.show() with no text.
        LoadingDialog.init(this, "");
        backLayout = (LinearLayout) findViewById(R.id.order_comment_layout_back);
        backLayout.setOnClickListener(this);
        submitLayout = (RelativeLayout) findViewById(R.id.rl_order_comment_submit);
        submitLayout.setOnClickListener(this);
        teacherNameView = (TextView) findViewById(R.id.textView_order_comment_teacher_name);
        // The name is set only when it is non-null, so the layout's own text stays when the order
        // has no name.
        if (order.getTeacherName() != null) {
            teacherNameView.setText(order.getTeacherName());
        }
        starBar = (RatingBar) findViewById(R.id.ratingBar_order_comment);
        contentEdit = (EditText) findViewById(R.id.editText_order_comment_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_comment);
        // order must be present, because initViews, submitComment and handler all read it.
        order = (AllStudentOrder) getIntent().getSerializableExtra("ALL_STUDENT_ORDER");
        // Defaults to 0 when the extra is absent, which selects the second action of each pair in
        // handler.
        type = getIntent().getIntExtra("type", 0);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_comment_layout_back:
                finish();
                break;
            case R.id.rl_order_comment_submit:
                submitComment();
                break;
        }
    }

    /**
     * 评价成功：通知订单列表（全部改为已完成，待评价中移除），关闭页面
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 1 is acted on. It is posted solely from a success answer, so other codes
            // never close the screen.
            if (msg.what == 1) {
                LoadingDialog.dismiss();
                // Example: type 1 sends "com.all.class.CommentReceiver" and
                // "com.needcomment.class.CommentReceiver", and any other type sends the same two
                // actions without ".class". A receiver gets the soid only if it is registered with
                // LocalBroadcastManager under the matching action.
                Intent intent = new Intent(type == 1 ? "com.all.class.CommentReceiver" : "com.all.CommentReceiver");
                intent.setPackage(getPackageName());
                intent.putExtra("soid", order.getSoid());
                LocalBroadcastManager.getInstance(OrderCommentActivity.this).sendBroadcast(intent);

                Intent intent1 = new Intent(type == 1 ? "com.needcomment.class.CommentReceiver" : "com.needcomment.CommentReceiver");
                intent1.setPackage(getPackageName());
                intent1.putExtra("soid", order.getSoid());
                LocalBroadcastManager.getInstance(OrderCommentActivity.this).sendBroadcast(intent1);
                // finish runs after both broadcasts are sent, so both lists are told before this
                // screen goes away.
                finish();
            }
        }
    };

    private void submitComment() {
        LoadingDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("action", "save");
        params.put("soid", order.getSoid());
        // getRating returns a float and the cast truncates it. So 3.5 stars is sent as 3, and
        // anything below 1 is sent as 0.
        params.put("starlevel", (int) starBar.getRating());
        params.put("comments", contentEdit.getText().toString().trim());
        Log.i(getClass().getName(), params.toString());
        client.post(commentUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                Log.i("str=", str);
                try {
                    JSONObject jo = new JSONObject(str);
                    // The server's msg is toasted before the code is checked, so the user sees it
                    // on both success and refusal. If the msg key is missing, JSONException skips
                    // the toast and the catch only dismisses the dialog.
                    Toast.makeText(getApplicationContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (jo.getString("code").equals("success")) {
                        Message msg = Message.obtain(handler, 1);
                        handler.sendMessage(msg);
                    } else {
                        // A refused comment leaves the entered rating and text in place, so the
                        // user can submit again.
                        LoadingDialog.dismiss();
                    }
                } catch (JSONException e) {
                    LoadingDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Covers both a network failure and a timeout. Only the toast and the dialog
                // change.
                Toast.makeText(getApplicationContext(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                LoadingDialog.dismiss();
            }
        });
    }
}
