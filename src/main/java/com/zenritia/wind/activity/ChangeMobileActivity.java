/*
 * Lets the signed-in user switch to a new mobile number in two steps: first request an SMS code
 * for the typed number, then submit that code to change the number on the server. Both steps post
 * form fields to the same endpoint through one shared AsyncHttpClient, and the action field tells
 * them apart. sendSmsCode stores the reply's data value in smsTime, and updateMobile sends it back
 * with the code, so a code request must succeed first. On a success code the handler sets
 * RESULT_OK and closes the screen.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elyb2018.aleka.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.SaveUserUtil;
import com.zenritia.wind.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

//修改手机号码：新号码收到的验证码核对后保存，返回新号码（"number"）
public class ChangeMobileActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout backLayout;
    EditText mobileEdit, codeEdit;
    TextView getCodeText, enterText;
    User user;
    /**
     * mobile is refreshed by every checkMobile call. smsTime stays null until a code request
     * succeeds and is then echoed unchanged in the update request.
     */
    String mobile, smsTime;
    private String serverUrl = "http://service.example/YfriendService/DoGetUser";
    private AsyncHttpClient httpClient = new AsyncHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);
        user = SaveUserUtil.loadAccount(this);
        // The 5000 ms timeout covers both requests, since they share this client.
        httpClient.setTimeout(5000);
        backLayout = (LinearLayout) findViewById(R.id.change_mobile_layout_back);
        mobileEdit = (EditText) findViewById(R.id.change_mobile_et_mobile);
        codeEdit = (EditText) findViewById(R.id.change_mobile_et_code);
        getCodeText = (TextView) findViewById(R.id.change_mobile_tv_getcode);
        enterText = (TextView) findViewById(R.id.change_mobile_tv_enter);
        backLayout.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        enterText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_mobile_layout_back:
                finish();
                break;
            case R.id.change_mobile_tv_getcode:
                if (checkMobile()) {
                    sendSmsCode();
                }
                break;
            case R.id.change_mobile_tv_enter:
                // The field is re-read and revalidated, so the number submitted is whatever the
                // field holds now.
                if (checkMobile()) {
                    String code = codeEdit.getText().toString().trim();
                    if (code.equals("")) {
                        Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        updateMobile(code);
                    }
                }
                break;
        }
    }

    private boolean checkMobile() {
        // Trimming plus removing inner spaces turns "12 34" into "1234" before the format check,
        // and the cleaned value is kept for the requests.
        mobile = mobileEdit.getText().toString().trim().replace(" ", "");
        if (mobile.equals("")) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!Utils.isMobileNO(mobile)) {
            Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Bound to the main thread's looper, because the field is initialised during construction.
     * Only what 0 is handled, and it means the server accepted the new number.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Intent intent = new Intent();
                intent.putExtra("number", (String) msg.obj);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Asks the server to text a code to mobile; the action value selects code sending on the
     * shared endpoint.
     */
    private void sendSmsCode() {
        RequestParams params = new RequestParams();
        params.put("phone", mobile);
        params.put("action", "sms_login");
        httpClient.post(serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    // A reply missing "code" or "data" throws JSONException and falls through to
                    // the same failure toast as a non-success code.
                    if (json.getString("code").equals("success")) {
                        smsTime = json.getString("data");
                        Toast.makeText(ChangeMobileActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(ChangeMobileActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport errors and non-2xx statuses give the same toast as a rejected request.
                Toast.makeText(ChangeMobileActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateMobile(String code) {
        // Captures the number at send time, so a later edit or checkMobile call cannot change what
        // is returned to the caller.
        final String number = mobile;
        RequestParams params = new RequestParams();
        params.put("student", user.getStudent());
        params.put("mobile", number);
        params.put("smscode", code);
        params.put("smstime", smsTime);
        params.put("action", "update_mobile");
        httpClient.post(serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    // The server's "msg" is toasted for success and failure alike. Only a success
                    // code also queues what 0, which then returns the number and finishes.
                    if (json.getString("code").equals("success")) {
                        Message msg = handler.obtainMessage(0);
                        msg.obj = number;
                        handler.sendMessage(msg);
                    }
                    Toast.makeText(ChangeMobileActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    // A malformed reply is only logged: no toast is shown and the screen stays
                    // open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ChangeMobileActivity.this, "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
