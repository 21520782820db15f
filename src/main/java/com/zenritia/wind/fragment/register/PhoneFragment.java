/*
 * First step of phone registration and password recovery inside PhoneRegsterActivity. sendSmsCode
 * checks the number and posts it with action "sms_login", keeping the server's "data" value in
 * smsTime when the reply is a success. next copies the phone, the typed code and that smsTime into
 * the activity and asks it to show the password step. The code itself is not checked here; it
 * travels to the server with the later request. The "type" extra chooses between the register and
 * forgot-password titles.
 */
package com.zenritia.wind.fragment.register;

import cz.msebera.android.httpclient.Header;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.zenritia.wind.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册 / 忘记密码 第一步: 手机号 + 短信验证码, 然后进入设置密码
 */
public class PhoneFragment extends Fragment implements View.OnClickListener {

	View rootView;
	LinearLayout backLayout;
	TextView titleTextView, getCodeTextView, nextTextView;
	EditText phoneEditText, codeEditText;
	/**
	 * phone is set by sendSmsCode; smsTime stays null until a code request has succeeded.
	 */
	String phone, smsTime;
	private String requestUrl = "http://service.example/YfriendService/DoGetUser";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_phone, container, false);
		backLayout = (LinearLayout) rootView.findViewById(R.id.phone_layout_back);
		titleTextView = (TextView) rootView.findViewById(R.id.phone_textview_title);
		phoneEditText = (EditText) rootView.findViewById(R.id.phone_editText_phone);
		codeEditText = (EditText) rootView.findViewById(R.id.phone_editText_code);
		getCodeTextView = (TextView) rootView.findViewById(R.id.phone_textview_getcode);
		nextTextView = (TextView) rootView.findViewById(R.id.phone_textview_next);
		// 从登录界面的哪个入口进来: regster / password
		if ("password".equals(getActivity().getIntent().getStringExtra("type"))) {
			titleTextView.setText(R.string.login_forget_password);
		}
		backLayout.setOnClickListener(this);
		getCodeTextView.setOnClickListener(this);
		nextTextView.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_layout_back:
			// This is the first step, so back closes the whole activity rather than popping a
			// fragment.
			getActivity().finish();
			break;
		case R.id.phone_textview_getcode:
			sendSmsCode();
			break;
		case R.id.phone_textview_next:
			next();
			break;
		default:
			break;
		}
	}

	/**
	 * 发送短信验证码
	 */
	private void sendSmsCode() {
		// Spaces inside the number are removed as well as at the ends, so spaced-out input still
		// passes the 11-digit check.
		phone = phoneEditText.getText().toString().trim().replaceAll(" ", "");
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getActivity(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!Utils.isMobileNO(phone)) {
			Toast.makeText(getActivity(), "手机号码格式不正确", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			params.put("phone", phone);
			params.put("action", "sms_login");
			// The response is read on the callback; on success the "data" field becomes smsTime,
			// and next() hands it to the activity to be sent back later as "smstime".
			new AsyncHttpClient().post(requestUrl, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject object = new JSONObject(new String(responseBody));
						// Any other "code", or a body that is not JSON, falls through to the
						// failure toast.
						if (object.getString("code").equals("success")) {
							smsTime = object.getString("data");
							Toast.makeText(getActivity(), "验证码已发送", Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(getActivity(), "验证码发送失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
					// A network or HTTP error gives the same message as a rejected request.
					Toast.makeText(getActivity(), "验证码发送失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 把手机号和验证码交给注册界面, 进入设置密码 (验证码随注册或改密码一起提交校验)
	 */
	private void next() {
		// The number is read again from the field here, not taken from the phone field that
		// sendSmsCode filled.
		String phoneNumber = phoneEditText.getText().toString().trim().replaceAll(" ", "");
		String code = codeEditText.getText().toString().trim();
		// Only emptiness is checked here; the number's format is checked only when a code is
		// requested.
		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(code)) {
			Toast.makeText(getActivity(), "手机号或验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		PhoneRegsterActivity activity = (PhoneRegsterActivity) getActivity();
		activity.phone = phoneNumber;
		activity.code = code;
		// Passes null if no code request has succeeded yet.
		activity.smsTime = smsTime;
		activity.showPasswordFragment();
	}
}
