/*
 * Holds the types that describe one HTTP request. These are a callback that receives progress
 * events, a header name/value pair, and a base bean carrying context, URL, headers, callback and a
 * running flag. The base bean is extended by one bean that adds a POST body and another that adds
 * a byte range and target file for resumable downloads.
 */
package com.cl253.smssdk.util.http;

import android.content.Context;

import java.util.List;

/**
 * 网络请求的状态码、回调及请求参数实体类
 */
public class HttpState {

	/**
	 * 请求状态回调，在请求线程执行。type：4097 开始，4098 内容长度，4099 读到一段，4100 完成，
	 * 4101 出错，4102 已取消
	 */
	public interface HttpCallBack {
		public void onHttpCallBack(HttpBaseBean bean, int type, Object obj);
	}

	/**
	 * http协议头
	 */
	public static class HeaderInfo {
		private String name;
		private String value;

		public HeaderInfo(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * 请求参数
	 */
	public static class HttpBaseBean {
		public Context context;
		public String url;
		public List<HeaderInfo> headerList;
		public HttpCallBack callBack;
		// 置为 false 时在读下一段前中止
		public volatile boolean isRunning = true;
	}

	/**
	 * GET/POST 请求参数，postContent 为 Map 或 String
	 */
	public static class HttpBean extends HttpBaseBean {
		public Object postContent;
	}

	/**
	 * 断点下载参数：Range 的起止位置及保存路径
	 */
	public static class HttpFTPBean extends HttpBaseBean {
		public long start;
		public long end;
		public String filePath;
	}
}
