/*
 * Changes the password of the student passed in by the caller. The caller supplies the current
 * password and the student id as intent extras. The typed old password is checked locally against
 * that extra before anything is sent. updatePassword posts the old and new passwords, and on a
 * success code the handler writes the new password into the locally saved account and closes the
 * screen.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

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

import org.json.JSONException;
import org.json.JSONObject;

//修改密码：核对原密码（"password"），为学员（"user"）保存新密码
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout backLayout;
    EditText oldEdit, newEdit, againEdit;
    TextView enterText;
    /**
     * password and student come from the intent. newPassword is set on each submit and read later
     * by the handler, so it holds the value that was sent.
     */
    String password, student, newPassword;
    private String serverUrl = "http://service.example/YfriendService/DoGetUser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        password = getIntent().getStringExtra("password");
        student = getIntent().getStringExtra("user");
        backLayout = (LinearLayout) findViewById(R.id.change_password_layout_back);
        oldEdit = (EditText) findViewById(R.id.change_password_et_old);
        newEdit = (EditText) findViewById(R.id.change_password_et_new);
        againEdit = (EditText) findViewById(R.id.change_password_et_again);
        enterText = (TextView) findViewById(R.id.change_password_tv_enter);
        backLayout.setOnClickListener(this);
        enterText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_layout_back:
                finish();
                break;
            case R.id.change_password_tv_enter:
                // No trimming here, so spaces count as part of either password.
                String oldPassword = oldEdit.getText().toString();
                newPassword = newEdit.getText().toString();
                // The checks run in order (empty new password, wrong old password, mismatched
                // repeat), and only the first one that fails is reported.
                if (newPassword.equals("")) {
                    Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (!oldPassword.equals(password)) {
                    Toast.makeText(this, "原密码不正确", Toast.LENGTH_SHORT).show();
                } else if (!newPassword.equals(againEdit.getText().toString())) {
                    Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                } else {
                    updatePassword(oldPassword);
                }
                break;
        }
    }

    /**
     * Runs on the main thread; what 0 means the server accepted the change.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                User user = SaveUserUtil.loadAccount(ChangePasswordActivity.this);
                // If no account is saved locally, nothing is stored and the screen still closes.
                if (user != null) {
                    user.setPassword(newPassword);
                    SaveUserUtil.saveAccount(ChangePasswordActivity.this, user);
                }
                finish();
            }
        }
    };

    private void updatePassword(String oldPassword) {
        RequestParams params = new RequestParams();
        params.put("student", student);
        params.put("password", oldPassword);
        params.put("newpassword", newPassword);
        params.put("action", "update_password");
        // A fresh client is made for each submit, with a 5000 ms timeout.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(5000);
        httpClient.post(serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    if (json.getString("code").equals("success")) {
                        // The server's "msg" is toasted on success and failure alike; only a
                        // success code also updates the saved account and closes the screen.
                        handler.sendEmptyMessage(0);
                    }
                    Toast.makeText(ChangePasswordActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the screen stays open for another try.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ChangePasswordActivity.this, "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
