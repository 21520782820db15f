package com.cl253.smssdk.util.http;

import android.content.Context;

import java.util.List;

/**
 * 网络请求的状态码、回调及请求参数实体类
 */
public class HttpState {

	/** 开始请求，obj 为 null */
	public static final int HTTP_START = 4097;
	/** 收到 200/206 应答，obj 为内容长度 Long，未知时为负 */
	public static final int HTTP_LENGTH = 4098;
	/** 读到一段数据，obj 为本段字节数 Integer */
	public static final int HTTP_PROGRESS = 4099;
	/** 完成，obj 为应答内容 byte[]，断点下载时为 null */
	public static final int HTTP_FINISH = 4100;
	/** 出错，obj 为状态码、异常信息或 null */
	public static final int HTTP_ERROR = 4101;
	/** 已取消（isRunning 被清除），obj 为 null */
	public static final int HTTP_CANCEL = 4102;

	/**
	 * 请求状态回调，在请求线程执行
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
