package com.cl253.smssdk.proxy;

import android.content.Context;
import android.util.Base64;

import com.cl253.smssdk.listener.ICheckVerificationCodeCallBack;
import com.cl253.smssdk.listener.IGetVerificationCodeCallBack;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the SMS SDK's downloadable proxy, com.cl253.smssdk.proxy.SMSSDKProxy, which the
 * shell loads by name from 253_sms_sdk_s.jar (SdkProxyLoader, SdkHelper, PreferenceStore).
 * Written from those callers: FunctionA encodes a string (Base64 of its UTF-8 bytes) and
 * FunctionB undoes it; text that is not Base64 decodes to "". No SMS gateway exists here, so
 * the verification calls, which nothing in the tree makes, answer failure.
 */
public class SMSSDKProxy implements ISmsSdkProxy {

	@Override
	public String FunctionA(Context context, String step) {
		return Base64.encodeToString(step.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	@Override
	public String FunctionB(Context context, String str) {
		try {
			return new String(Base64.decode(str, Base64.NO_WRAP), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	@Override
	public void init(Context context, String appKey, String appSecret) {
	}

	@Override
	public void getVerificationCode(Context context, String appSecret, String mobile,
			IGetVerificationCodeCallBack callback) {
		callback.onResultFail(-1, "短信服务不可用");
	}

	@Override
	public void getVerificationCode(Context context, String appSecret, String mobile,
			JSONObject args, IGetVerificationCodeCallBack callback) {
		callback.onResultFail(-1, "短信服务不可用");
	}

	@Override
	public void checkVerificationCode(Context context, String mobile,
			ICheckVerificationCodeCallBack callback) {
		callback.onVerificationCodeError(-1, "短信服务不可用");
	}
}
