/*
 * Helpers for the self-update path. They read the SDK version constant and call the proxy's
 * FunctionA and FunctionB through classes fetched from SdkProxyLoader.loader. They also hash
 * downloaded files with MD5 as uppercase hex and unpack a pending package into the app's private
 * "lib" directory. installPendingLib relies on the preference keys "P2" (file name) and "p3"
 * (pending flag) that UpdateManager writes after a verified download. Reflection failures are
 * printed and become an empty string instead of an exception.
 */
package com.cl253.smssdk.update;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cl253.smssdk.lib.util.PreferenceStore;
import com.cl253.smssdk.lib.util.SdkProxyLoader;
import com.cl253.smssdk.lib.util.ZipUtils;
import com.cl253.smssdk.proxy.ISmsSdkProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;

/**
 * 公共帮助类
 */
public class SdkHelper {

	// 转换字符串MD5时所需数据16进制转换
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * 获取SDK版本号
	 * 
	 * @return sdk版本
	 */
	@SuppressLint("NewApi")
	public static String getSdkVersion() {
		// 返回SDK版本号
		String smsVersion = "";
		// Any lookup failure leaves the empty default, and UpdateManager.requestConfig treats an
		// empty version as a reason to skip the update check.
		try {
			Class clazz = SdkProxyLoader.loader
					.loadClass("com.cl253.smssdk.utils.Constant");
			Field f = clazz.getField("SDK_VERSION");
			// The field is static, so Field.get ignores its object argument and passing the Class
			// makes no difference.
			smsVersion = (String) f.get(clazz);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return smsVersion;
	}

	/**
	 * byte数组转换为16进制字符串
	 * 
	 * @param b
	 *            byte数组
	 * @return
	 */
	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Each byte gives two characters, high nibble first; e.g. 0x3C gives '3' then 'C', so
			// a 16-byte MD5 digest becomes 32 uppercase characters.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * MD5校验
	 * 
	 * @param strFile
	 * @return
	 */
	public static String fileMd5(String strFile) {
		FileInputStream fis = null;
		try {
			// 创建一个提供信息摘要算法的对象，初始化为md5算法对象
			MessageDigest md = MessageDigest.getInstance("MD5");

			// 打开一个文件，创建输入流
			fis = new FileInputStream(strFile);
			byte[] buffer = new byte[1024];
			int length = -1;
			// read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
			while ((length = fis.read(buffer)) > 0) {
				md.update(buffer, 0, length);
			}
			fis.close();

			// 调用该类的digest()方法完成计算，获得MD5摘要值字节数组
			byte[] md5Bytes = md.digest();

			// 转换为字符串并返回
			return toHex(md5Bytes);
		} catch (Exception ex) {
			// Any failure, such as a missing or unreadable file, yields null, which callers must
			// treat as a failed check.
			System.out.println("error");
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 安装下载的包
	 * 
	 * @param context
	 */
	public static void installPendingLib(Context context) {
		PreferenceStore prefs = PreferenceStore.getInstance(context);
		String fileName = prefs.getString("P2", "");
		boolean flag = prefs.getBoolean("p3", true);
		// Work happens only when a package is pending: p3 defaults to true, but P2 defaults to
		// empty, so with no stored file name nothing is installed.
		if (flag && (fileName != null && fileName.length() != 0)) {
			String filePath = context.getFilesDir().getAbsolutePath()
					+ File.separator + fileName;
			File file = new File(filePath);
			if (file.exists()) {
				try {
					// 定义存放Jar文件的文件夹文件File类对象。
					String libDir = context.getDir("lib", Context.MODE_PRIVATE)
							.getAbsolutePath();
					// The flags are cleared only after unzip returns, so if unzip throws, the
					// package stays marked pending and is tried again on the next call.
					ZipUtils.unzip(filePath, libDir);
					// 清除待安装标志
					prefs.putBoolean("p3", false);
					prefs.putString("P2", "");
					// 清除临时文件
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 通过动态加载的SMSSDKProxy调用FunctionA
	 * 
	 * @param data
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String callSmsProxyA(Context context, String data) {
		String smsStr = "";
		// Null or empty input returns an empty string without touching the loader.
		if (data == null || data.length() == 0 || "".equals(data))
			return smsStr;
		try {
			Class<?> clazz = SdkProxyLoader.loader
					.loadClass("com.cl253.smssdk.proxy.SMSSDKProxy");
			// A new proxy instance is made on every call, which needs an accessible no-arg
			// constructor; a loaded class that does not implement ISmsSdkProxy would raise a
			// ClassCastException, which these catch blocks do not handle.
			ISmsSdkProxy sms = (ISmsSdkProxy) clazz.newInstance();
			smsStr = sms.FunctionA(context, data);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return smsStr;
	}

	/**
	 * Mirrors callSmsProxyA but calls FunctionB; UpdateManager uses it to turn the server's "data"
	 * field back into a JSON string, and the empty string returned on load failure then fails JSON
	 * parsing there.
	 */
	@SuppressLint("NewApi")
	public static String callSmsProxyB(Context context, String data) {
		// 通过动态加载的SMSSDKProxy调用FunctionB
		String smsStr = "";
		if (data == null || data.length() == 0 || "".equals(data))
			return smsStr;
		try {
			Class<?> clazz = SdkProxyLoader.loader
					.loadClass("com.cl253.smssdk.proxy.SMSSDKProxy");
			ISmsSdkProxy sms = (ISmsSdkProxy) clazz.newInstance();
			smsStr = sms.FunctionB(context, data);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return smsStr;
	}

}
