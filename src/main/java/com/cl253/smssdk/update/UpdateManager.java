/*
 * Drives the update. checkUpdate requires a network; requestConfig passes the SDK version and
 * caller string through the proxy's FunctionA and posts the result to the config endpoint. It then
 * decodes the reply through FunctionB and, when both the outer and inner ret are 0, fills the
 * shared UpdateInfo and starts a background download. RequestDoing resumes a partial file when the
 * stored MD5 matches, or else restarts, and hands an HttpFTPBean to HttpRequestUtil.
 * onHttpCallBack checks free space and, on completion, verifies the hash and sets the pending
 * flags that SdkHelper.installPendingLib reads.
 */
package com.cl253.smssdk.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.cl253.smssdk.lib.util.HttpUtils;
import com.cl253.smssdk.lib.util.PreferenceStore;
import com.cl253.smssdk.util.FileUtil;
import com.cl253.smssdk.util.MLog;
import com.cl253.smssdk.util.NetUtil;
import com.cl253.smssdk.util.Util;
import com.cl253.smssdk.util.http.HttpRequestUtil;
import com.cl253.smssdk.util.http.HttpState;
import com.cl253.smssdk.util.task.AsyncTaskListener;
import com.cl253.smssdk.util.task.RequestAsyncTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 具体的升级管理
 */
public class UpdateManager implements HttpState.HttpCallBack, AsyncTaskListener {

	// 单实例
	public static UpdateManager instance = null;
	// 调试标志
	public static final String TAG = UpdateManager.class.getSimpleName();
	// 异步请求
	private RequestAsyncTask task;
	Context context;
	// 升级信息类
	UpdateInfo info;
	private PreferenceStore prefs;
	private HttpState.HttpFTPBean ftpBean;

	/**
	 * The first caller's Context is the one stored; later calls ignore their argument and share
	 * the same UpdateInfo and preferences.
	 */
	public static UpdateManager getInstance(Context context) {

		if (instance == null) {

			instance = new UpdateManager(context);
		}

		return instance;
	}

	private UpdateManager(Context context) {
		this.context = context;
		prefs = PreferenceStore.getInstance(context);
		info = new UpdateInfo();
	}

	/**
	 * 检测更新
	 * 
	 * @param str
	 *            调用函数解析字符串
	 */
	public void checkUpdate(String str) {
		// 网络状态不可用时，停止后续下载
		if (!NetUtil.isNetworkAvailable(context)) {
			return;
		}
		// 从服务器获取数据
		requestConfig(str);
	}

	/**
	 * 向服务器请求数据
	 * 
	 * @param a
	 */
	private void requestConfig(String a) {
		final String SDKVer = SdkHelper.getSdkVersion();
		// An empty version means the loaded classes could not be reflected, so no request is sent.
		if (SDKVer == null || "".equals(SDKVer))
			return;
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put("sdkVersion", SDKVer);
			jsonobject.put("a", a);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON payload goes through the proxy's FunctionA before it is sent as the "data"
		// parameter.
		String str = SdkHelper.callSmsProxyA(context, jsonobject.toString());
		JSONObject params = new JSONObject();
		try {
			params.put("data", str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils.request(context, "thirdParty/SDK/conf.html", params,
				new HttpUtils.RequestCallback() {

					@Override
					public void requestSuccess(JSONObject json) {
						// optInt returns 0 for a missing "ret", so a reply without that key counts
						// as success.
						int ret = json.optInt("ret");
						boolean flag = ret == 0;
						if (flag) {
							JSONObject object = null;
							String decoded = SdkHelper.callSmsProxyB(context,
									json.optString("data"));
							try {
								object = new JSONObject(decoded);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// A parse failure, including the empty string callSmsProxyB returns on
							// load errors, ends here without a download.
							if (object == null) {
								return;
							}
							int innerRet = object.optInt("ret");
							flag = innerRet == 0;
							if (flag) {
								String filePath = object.optString("filePath");
								if (!filePath.startsWith("http://")) {
									filePath = "http://" + filePath;
								}
								info.setUrl(filePath);
								String filename = object.optString("fileName");
								info.setFileName(filename);
								String md5 = object.optString("md5");
								info.setMd5(md5);
								startDownload();
							} else
								return;
						}

					}

					// A failed request is ignored, and no download is attempted this time.
					@Override
					public void requestFail() {
					}
				});
	}

	/**
	 * 执行下载过程
	 */
	void startDownload() {

		// P2: 待安装文件名, p3: 待安装标志
		prefs.putString("P2", "");
		// Both pending markers are cleared before downloading, so a half-finished download is
		// never marked for install.
		prefs.putBoolean("p3", false);
		Message msg = Message.obtain();
		task = new RequestAsyncTask(UpdateManager.this, msg);
		// RequestDoing casts args[0] to UpdateInfo, so the object passed here must be one.
		Util.executeTask(task, info);
	}

	@Override
	public void RequestStart(Message msg) {
	}

	@Override
	public Object RequestDoing(RequestAsyncTask task, Message msg,
			Object... args) {
		UpdateInfo infoTask = (UpdateInfo) args[0];
		String url = infoTask.getUrl();
		// 获取升级包长度
		long totalLength = HttpRequestUtil.getUrlContentLength(context, url,
				null);
		String filePath = context.getFilesDir().toString() + File.separator
				+ infoTask.getFileName();
		File file = new File(filePath);
		// 获取配置文件中文件的MD5
		String MD5Key = prefs.getDecodedString("P1", "");

		long startLength = 0;
		// A partial file is resumed only when the MD5 stored under "P1" at the start of an earlier
		// download matches the new one, ignoring case; otherwise the file is deleted and the new
		// hash and name are recorded.
		if (file.exists() && MD5Key.toLowerCase().equals(
				infoTask.getMd5().toLowerCase())) {// 已存在升级包，需要断点下载
			startLength = file.length();
		} else {// 不存在或者MD5校验未过，删除不完整文件，开始全新下载
			if (file.exists())
				file.delete();
			// 将要升级的包的文件及MD5存储起来
			prefs.putEncodedString("P1", infoTask.getMd5());
			prefs.putString("P2", info.getFileName());
		}

		// A partial file at least as long as the package, or a content length of 0 or below,
		// forces a fresh start; e.g. totalLength 5000 with a 5000-byte file deletes it and sets
		// startLength to 0.
		if (totalLength <= startLength) {
			// 删除已经下载超过整包时的文件
			if (file.exists()) {
				file.delete();
			}
			startLength = 0;
		}
		ftpBean = new HttpState.HttpFTPBean();
		ftpBean.context = context;
		ftpBean.url = url;
		ftpBean.start = startLength;
		ftpBean.end = totalLength;
		ftpBean.filePath = filePath;
		ftpBean.callBack = this;
		// 执行下载过程
		HttpRequestUtil.httpGetFTP(ftpBean);

		// RequestEnd ignores the result; completion and progress arrive through onHttpCallBack
		// instead.
		return null;
	}

	@Override
	public void RequestUpdate(Message msg, Object... values) {
	}

	@Override
	public void RequestEnd(Message msg, Object result) {
	}

	@Override
	public void onHttpCallBack(HttpState.HttpBaseBean bean, int type, Object obj) {
		// 4098: 返回下载长度，检查存储空间
		if (type == 4098) {
			// The length notice can cancel the download when free space is too small.
			checkStorage(obj);
		}
		// 4100: 下载完成
		if (type == 4100) {
			String filePath = context.getFilesDir().toString()
					+ File.separator + info.getFileName();
			File file = new File(filePath);
			// fileMd5 returns uppercase hex, which is lowercased before it is compared to the
			// server's md5 string.
			String valMD5 = null;
			if (file.exists()) {
				valMD5 = SdkHelper.fileMd5(filePath);
			}
			// MD5校验通过时，存储需升级库的文件名及MD5到配置文件中
			if (valMD5 != null && valMD5.toLowerCase().equals(info.getMd5())) {
				// Writing P1 and P2 and setting p3 marks the package ready, and
				// SdkHelper.installPendingLib unzips it on its next call.
				prefs.putEncodedString("P1", info.getMd5());
				prefs.putString("P2", info.getFileName());
				prefs.putBoolean("p3", true);
			} else {// MD5校验未过时，删除下载的文件，不会执行安装过程
				if (file.exists()) {
					file.delete();
				}
			}
		}

	}

	/**
	 * 用于判断是否有足够的内存空间
	 * */
	private void checkStorage(Object obj) {
		MLog.d(TAG, "HTTP_LENGTH =" + obj);
		// obj must be a Long; any other type throws ClassCastException.
		long contentLength = (Long) obj;
		FileUtil mfile = FileUtil.getInstance();
		if (mfile.existSD()) {
			// SD卡可用空间无法获取或不足时中止下载
			long size = mfile.getSDAvailableSize();
			// -1 means the external size could not be read; the download also stops unless free
			// bytes exceed its length, e.g. 10,000 free bytes stop a 10,000-byte package.
			if (size == -1 || contentLength >= mfile.getSDAvailableSize()) {
				stopForLowSpace();
			}
		} else if (contentLength >= mfile.getAvailableSize(mfile
				.getFilesDirPath(context))) {
			// 手机内存不足时中止下载
			stopForLowSpace();
		}
	}

	/**
	 * 停止下载
	 * */
	private void stopForLowSpace() {
		cancelDownload();
	}

	public void cancelDownload() {
		// The task and the transfer bean are stopped separately; ftpBean stays null until
		// RequestDoing has run.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		// 取消断点下载文件
		if (ftpBean != null) {
			ftpBean.isRunning = false;
		}
	}

}
