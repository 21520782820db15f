package com.cl253.smssdk.proxy;

import android.content.Context;

import com.cl253.smssdk.listener.ICheckVerificationCodeCallBack;
import com.cl253.smssdk.listener.IGetVerificationCodeCallBack;

import org.json.JSONObject;

/**
 * 
 * 外部接口
 */
public abstract interface ISmsSdkProxy {

	/**
	 * 
	 * 接口调用申请
	 * 
	 * @param context
	 *            上下文
	 * @param step
	 *            申请流程步骤
	 * @return 申请信息字符串
	 */
	public abstract String FunctionA(Context context, String step);

	/**
	 * 
	 * 申请成功解析
	 * 
	 * @param context
	 *            上下文
	 * @param str
	 *            解析后数据
	 * @return 解析后的信息字符串
	 */
	public abstract String FunctionB(Context context, String str);

	public abstract void init(Context context, String appKey, String appSecret);

	/**
	 * 获取短信验证码
	 * 
	 * @param context
	 * @param appSecret
	 * @param mobile
	 * @param callback
	 */
	public abstract void getVerificationCode(Context context,
			String appSecret, String mobile, IGetVerificationCodeCallBack callback);

	/**
	 * 获取短信验证码
	 * 
	 * @param context
	 * @param appSecret
	 * @param mobile
	 * @param args
	 * @param callback
	 */
	public abstract void getVerificationCode(Context context,
			String appSecret, String mobile, JSONObject args, IGetVerificationCodeCallBack callback);

	/**
	 * 校验短信验证码
	 * 
	 * @param context
	 * @param mobile
	 * @param callback
	 */
	public abstract void checkVerificationCode(Context context,
			String mobile, ICheckVerificationCodeCallBack callback);

}
