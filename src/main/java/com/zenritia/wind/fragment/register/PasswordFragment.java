/*
 * Second step of phone registration and password recovery, hosted by PhoneRegsterActivity after
 * PhoneFragment. The user types a password twice, and submit checks that it is non-empty and that
 * both entries match. If the host intent's "type" extra is "password", resetPassword posts the new
 * password with the phone, code and smsTime that PhoneFragment left in the activity. On success it
 * broadcasts the finish intent. Otherwise the password is stored on the activity and the message
 * step is shown.
 */
package com.zenritia.wind.fragment.register;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elyb2018.aleka.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenritia.wind.activity.PhoneRegsterActivity;
import com.zenritia.wind.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码: 注册时记下密码进入完善资料; 忘记密码时用验证码把密码改成新密码, 然后关闭注册界面
 */
public class PasswordFragment extends Fragment implements View.OnClickListener {

	/**
	 * View references filled in onCreateView; they stay null until the view is created.
	 */
	View rootView;
	LinearLayout backLayout;
	EditText passwordEditText, passwordAgainEditText;
	TextView enterTextView;
	/**
	 * Same endpoint PhoneFragment posts to; the "action" parameter selects the server operation.
	 */
	private String requestUrl = "http://service.example/YfriendService/DoGetUser";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Prepares the shared loading dialog for this activity, so LoadingDialog.show in
		// resetPassword has something to show.
		LoadingDialog.init(getActivity(), "");
		rootView = inflater.inflate(R.layout.fragment_password, container, false);
		backLayout = (LinearLayout) rootView.findViewById(R.id.password_layout_back);
		passwordEditText = (EditText) rootView.findViewById(R.id.password_editText_password);
		passwordAgainEditText = (EditText) rootView.findViewById(R.id.password_editText_password_again);
		enterTextView = (TextView) rootView.findViewById(R.id.password_textview_enter);
		backLayout.setOnClickListener(this);
		enterTextView.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_layout_back:
			// Pops the fragment back stack instead of finishing the activity, so the user goes
			// back a step rather than leaving registration.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.password_textview_enter:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		// Both fields are trimmed before comparing, so " abc" and "abc " count as the same
		// password.
		String password = passwordEditText.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(getActivity(), "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!password.equals(passwordAgainEditText.getText().toString().trim())) {
			Toast.makeText(getActivity(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else if ("password".equals(getActivity().getIntent().getStringExtra("type"))) {
			resetPassword(password);
		} else {
			// The cast requires the host to be PhoneRegsterActivity; the password is only held
			// there until a later step uses it.
			PhoneRegsterActivity activity = (PhoneRegsterActivity) getActivity();
			activity.password = password;
			activity.showMessageFragment();
		}
	}

	/**
	 * 忘记密码: 凭验证码设置新密码
	 */
	private void resetPassword(String password) {
		PhoneRegsterActivity activity = (PhoneRegsterActivity) getActivity();
		LoadingDialog.show();
		// Disabled while the request runs so repeated taps cannot send duplicate resets; both
		// callbacks enable it again.
		enterTextView.setEnabled(false);
		RequestParams params = new RequestParams();
		// The phone, code and smsTime all come from the activity fields PhoneFragment set in
		// next(), so this step depends on that one having run first.
		params.put("student", activity.phone);
		params.put("newpassword", password);
		params.put("smscode", activity.code);
		params.put("smstime", activity.smsTime);
		params.put("action", "update_password");
		new AsyncHttpClient().post(requestUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				LoadingDialog.dismiss();
				enterTextView.setEnabled(true);
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					// Only a JSON body whose "code" is "success" counts as success; any other
					// code, or a body that is not JSON, falls through to the failure toast below.
					if (object.getString("code").equals("success")) {
						Toast.makeText(getActivity(), "密码修改成功，请重新登录", Toast.LENGTH_SHORT).show();
						// 注册界面收到后关闭
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.register.FinishReceiver"));
						// Returns so the failure toast after the try block is skipped.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(getActivity(), "密码修改失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				// A network or HTTP failure also restores the dialog and button state, so the user
				// can retry.
				LoadingDialog.dismiss();
				enterTextView.setEnabled(true);
				Toast.makeText(getActivity(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
