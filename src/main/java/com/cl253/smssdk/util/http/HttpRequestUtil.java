/*
 * Static helpers that run HTTP GET and POST requests through the Apache client. They either return
 * the response body as bytes or write one byte range of a download into a file. Each public
 * overload fills an HttpBean or HttpFTPBean and hands it to one worker method. The worker builds
 * the request and runs it through filterExecuteGet or filterExecutePost, which get a newly
 * configured client from getHttpClient, then streams the body while reporting progress through the
 * bean's callback. The bean's isRunning flag is read between chunks, so clearing it from another
 * thread stops a transfer.
 */
package com.cl253.smssdk.util.http;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import com.cl253.smssdk.util.MLog;
import com.cl253.smssdk.util.http.HttpState.HeaderInfo;
import com.cl253.smssdk.util.http.HttpState.HttpBean;
import com.cl253.smssdk.util.http.HttpState.HttpCallBack;
import com.cl253.smssdk.util.http.HttpState.HttpFTPBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpRequestUtil {
	private static final String TAG = HttpRequestUtil.class.getSimpleName();
	/**
	 * Every client that getHttpClient builds uses this one handler, so its retry rules run inside
	 * each call on top of the outer retry loops in filterExecuteGet and filterExecutePost.
	 */
	private static HttpRequestRetryHandler requestRetryHandler = new RequestRetryHandler();
	private static final String CHARSET = "UTF-8";
	/**
	 * Number of bytes read per loop pass, so each 4099 callback reports at most this many.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Runs one GET and returns the whole body, or null on a non-200 status, a cancelled read, an
	 * exception or an entity with no content. The callback gets 4097 before the request, 4098 with
	 * the content length, and 4099 with each chunk length. It then gets 4100 with the bytes, 4102
	 * on cancel, or 4101 with the status code or the stack trace.
	 */
	public static byte[] httpGet(final HttpBean httpBean) {
		Context context = httpBean.context;
		String url = httpBean.url;
		List<HeaderInfo> headerList = httpBean.headerList;
		HttpCallBack mCallBack = httpBean.callBack;

		MLog.i(TAG, "httpGet url =" + url);
		HttpGet httpget = new HttpGet(url);
		if (headerList != null && headerList.size() > 0) {
			for (int i = 0; i < headerList.size(); i++) {
				httpget.setHeader(headerList.get(i).getName(),
						headerList.get(i).getValue());
			}
		}

		if (mCallBack != null)
			mCallBack.onHttpCallBack(httpBean, 4097, null);

		InputStream mInputStream = null;
		ByteArrayOutputStream mBaos = null;
		byte[] mByte = null;
		try {
			HttpResponse response = filterExecuteGet(getHttpClient(context),
					httpget, context);
			int httpCode = response.getStatusLine().getStatusCode();
			MLog.i(TAG, "httpGet httpCode =" + httpCode);
			if (httpCode == HttpStatus.SC_OK) {
				mInputStream = response.getEntity().getContent();
				// The length is negative when the server sends none; it is only passed on to the
				// callback and never sizes the buffer.
				long fileSize = response.getEntity().getContentLength();
				if (mCallBack != null)
					mCallBack.onHttpCallBack(httpBean,
							4098, fileSize);
				if (mInputStream != null) {
					mBaos = new ByteArrayOutputStream();
					byte[] buffer = new byte[BUFFER_SIZE];
					int len = -1;
					// isRunning is checked before each read, so a cancel from another thread is
					// seen only after the current blocking read returns.
					while (httpBean.isRunning) {
						len = mInputStream.read(buffer);
						if (len == -1)
							break;
						mBaos.write(buffer, 0, len);
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4099, len);
					}
					// A cleared flag here counts as a cancel even if the stream had already ended,
					// so the collected bytes are dropped and mByte stays null.
					if (httpBean.isRunning) {
						mByte = mBaos.toByteArray();
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4100, mByte);
					} else {
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4102, null);
					}
				}
			} else {
				if (mCallBack != null)
					mCallBack.onHttpCallBack(httpBean,
							4101, httpCode);
			}
		} catch (Exception e) {
			mByte = null;
			e.printStackTrace();
			MLog.i(TAG, "httpGet Exception =" + e);
			MLog.i(TAG, "httpGet Exception =" + e.getMessage());
			// Unlike the status-code case, this 4101 carries a StackTraceElement array, so a
			// callback must tell the two apart by type.
			if (mCallBack != null)
				mCallBack.onHttpCallBack(httpBean,
						4101, e.getStackTrace());
		} finally {
			try {
				if (mInputStream != null)
					mInputStream.close();
				if (mBaos != null)
					mBaos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Aborting releases the connection even when the body was not read to its end, as
			// after an error or a cancel.
			if (httpget != null)
				httpget.abort();
		}
		return mByte;
	}

	/**
	 * get方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @return
	 */
	public static byte[] httpGet(Context context, String url) {
		// The overloads only fill the bean, and fields they don't set keep HttpBean's own
		// defaults; a body is read only if the default isRunning is true.
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		return httpGet(httpBean);
	}

	/**
	 * get方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param mCallBack
	 *            回调函数
	 * @return
	 */
	public static byte[] httpGet(Context context, String url,
			HttpCallBack mCallBack) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.callBack = mCallBack;
		return httpGet(httpBean);
	}

	/**
	 * get方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param headerList
	 *            http协议头
	 * @param mCallBack
	 *            回调函数
	 * @return
	 */
	public static byte[] httpGet(Context context, String url,
			HttpCallBack mCallBack, List<HeaderInfo> headerList) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.callBack = mCallBack;
		httpBean.headerList = headerList;
		return httpGet(httpBean);
	}

	// 按Range分段下载,写入文件的指定位置
	public static void httpGetFTP(final HttpFTPBean httpBean) {
		Context context = httpBean.context;
		String url = httpBean.url;
		List<HeaderInfo> headerList = httpBean.headerList;
		HttpCallBack mCallBack = httpBean.callBack;
		long start = httpBean.start;
		long end = httpBean.end;
		String filePath = httpBean.filePath;

		// Directory part of the path up to and including the last '/': for /sdcard/dl/a.bin it is
		// /sdcard/dl/. It is created if missing so the RandomAccessFile can be opened.
		String tmpPath = filePath.substring(0, filePath.lastIndexOf("/") + 1)
				.trim();
		File tmpFile = new File(tmpPath);
		if (!tmpFile.exists())
			tmpFile.mkdirs();
		File curFile = new File(filePath);

		MLog.i(TAG, "httpGetFTP url =" + url);
		HttpGet httpget = new HttpGet(url);
		if (headerList != null && headerList.size() > 0) {
			for (int i = 0; i < headerList.size(); i++) {
				httpget.setHeader(headerList.get(i).getName(),
						headerList.get(i).getValue());
			}
		}
		// Range bounds are inclusive: start 0 and end 1023 request 1024 bytes, and the next range
		// would begin at start 1024.
		httpget.setHeader("Range", "bytes=" + start + "-" + end);
		MLog.i(TAG, "httpGetFTP Range start=" + start + "  end = " + end);
		if (mCallBack != null)
			mCallBack.onHttpCallBack(httpBean, 4097, null);

		InputStream mInputStream = null;
		RandomAccessFile mFileAccess = null;
		try {

			// Mode rw creates the file if missing and does not truncate it, so ranges already
			// written stay in place; the seek puts this range's first byte at offset start.
			mFileAccess = new RandomAccessFile(curFile, "rw");
			mFileAccess.seek(start);
			HttpResponse response = filterExecuteGet(getHttpClient(context),
					httpget, context);
			int httpCode = response.getStatusLine().getStatusCode();
			MLog.i(TAG, "httpGetFTP httpCode =" + httpCode);
			// 206 is the ranged reply. A 200 means the server ignored Range and sends the whole
			// resource, which is then written from the file's first byte.
			if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_PARTIAL_CONTENT) {
				if (httpCode == HttpStatus.SC_OK)
					mFileAccess.seek(0);
				mInputStream = response.getEntity().getContent();
				long fileSize = response.getEntity().getContentLength();
				if (mCallBack != null)
					mCallBack.onHttpCallBack(httpBean,
							4098, fileSize);
				if (mInputStream != null) {
					byte[] buffer = new byte[BUFFER_SIZE];
					int len = -1;
					while (httpBean.isRunning) {
						len = mInputStream.read(buffer);
						if (len == -1)
							break;
						mFileAccess.write(buffer, 0, len);
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4099, len);
					}
					if (httpBean.isRunning) {
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4100, null);
					} else {
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4102, null);
					}
				}
			} else {
				if (mCallBack != null)
					mCallBack.onHttpCallBack(httpBean,
							4101, httpCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.i(TAG, "httpGetFTP Exception =" + e);
			MLog.i(TAG, "httpGetFTP Exception =" + e.getMessage());
			if (mCallBack != null)
				mCallBack.onHttpCallBack(httpBean,
						4101, e.getStackTrace());
		} finally {
			try {
				if (mInputStream != null)
					mInputStream.close();
				if (mFileAccess != null)
					mFileAccess.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpget != null)
				httpget.abort();
		}
	}

	/**
	 * get方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param start
	 *            开始偏移量
	 * @param end
	 *            结束偏移量
	 * @param filePath
	 *            下载后保存文件路径
	 */
	public static void httpGetFTP(Context context, String url, long start,
			long end, String filePath) {
		HttpFTPBean httpBean = new HttpFTPBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.start = start;
		httpBean.end = end;
		httpBean.filePath = filePath;
		httpGetFTP(httpBean);
	}

	/**
	 * get方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param mCallBack
	 *            回调函数
	 * @param start
	 *            开始偏移量
	 * @param end
	 *            结束偏移量
	 * @param filePath
	 *            下载后保存文件路径
	 */
	public static void httpGetFTP(Context context, String url,
			HttpCallBack mCallBack, long start, long end, String filePath) {
		HttpFTPBean httpBean = new HttpFTPBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.start = start;
		httpBean.end = end;
		httpBean.callBack = mCallBack;
		httpBean.filePath = filePath;
		httpGetFTP(httpBean);
	}

	/**
	 * get方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param headerList
	 *            http协议头
	 * @param mCallBack
	 *            回调函数
	 * @param start
	 *            开始偏移量
	 * @param end
	 *            结束偏移量
	 * @param filePath
	 *            下载后保存文件路径
	 */
	public static void httpGetFTP(Context context, String url,
			HttpCallBack mCallBack, List<HeaderInfo> headerList, long start,
			long end, String filePath) {
		HttpFTPBean httpBean = new HttpFTPBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.start = start;
		httpBean.end = end;
		httpBean.callBack = mCallBack;
		httpBean.headerList = headerList;
		httpBean.filePath = filePath;
		httpGetFTP(httpBean);
	}

	/**
	 * 获取要下载的文件的总大小
	 * 
	 * @param context
	 * @param url
	 * @param headerList
	 */
	public static long getUrlContentLength(Context context, String url,
			List<HeaderInfo> headerList) {
		// Sends a full GET but reads only the headers, then aborts. It returns the Content-Length
		// on status 200, a negative value if a 200 reply gives no length, and 0 on any other
		// status or on an exception.
		MLog.i(TAG, "getUrlContentLength url =" + url);
		HttpGet httpGet = new HttpGet(url);
		if (headerList != null && headerList.size() > 0) {
			for (int i = 0; i < headerList.size(); i++) {
				httpGet.setHeader(headerList.get(i).getName(), headerList
						.get(i).getValue());
			}
		}
		try {
			// Content-Length
			HttpResponse response = filterExecuteGet(getHttpClient(context),
					httpGet, context);
			int httpCode = response.getStatusLine().getStatusCode();
			if (httpCode == HttpStatus.SC_OK) {
				return response.getEntity().getContentLength();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The abort runs after the return value has been taken and discards the unread body.
			if (httpGet != null)
				httpGet.abort();
		}
		return 0;
	}

	// ***************************************** HTTP POST方式 *****************************************

	public static byte[] httpPost(final HttpBean httpBean) {
		// Same flow and callback order as httpGet, except that 4097 is sent after the body is
		// attached. Building the entity happens inside the try, so an encoding failure also ends
		// in 4101 and a null result.
		InputStream mInputStream = null;
		Context context = httpBean.context;
		String url = httpBean.url;
		Object postContent = httpBean.postContent;
		HttpCallBack mCallBack = httpBean.callBack;
		List<HeaderInfo> headerList = httpBean.headerList;

		MLog.i(TAG, "httpPost Map<String, String> url =" + url);
		HttpPost httpPost = null;
		ByteArrayOutputStream mBaos = null;
		byte[] mByte = null;
		try {
			httpPost = new HttpPost(url);
			if (headerList != null && headerList.size() > 0) {
				for (int i = 0; i < headerList.size(); i++) {
					httpPost.setHeader(headerList.get(i).getName(),
							headerList.get(i).getValue());
				}
			}
			if (postContent != null) {
				// A Map is sent as a UTF-8 url-encoded form in the map's iteration order: {a=1,
				// b=x y} becomes a=1&b=x+y. The unchecked cast assumes String keys and values.
				if (postContent instanceof Map<?, ?>) {
					@SuppressWarnings("unchecked")
					Map<String, String> sourcePostContent = (Map<String, String>) postContent;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					Set<String> keySet = sourcePostContent.keySet();
					for (String key : keySet) {
						MLog.e(TAG, "----->" + key);
						nameValuePairs.add(new BasicNameValuePair(key,
								sourcePostContent.get(key)));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
				} else if (postContent instanceof String) {
					// A String is sent as raw bytes in the platform default charset, not CHARSET;
					// a postContent of any other type sends no body.
					String sourcePostContent = (String) postContent;
					httpPost.setEntity(new ByteArrayEntity(sourcePostContent
							.getBytes()));
				}
			}
			if (mCallBack != null)
				mCallBack.onHttpCallBack(httpBean, 4097, null);
			HttpResponse response = filterExecutePost(
					getHttpClient(context), httpPost, context);
			int httpCode = response.getStatusLine().getStatusCode();
			MLog.i(TAG, "httpPost httpCode =" + httpCode);
			if (httpCode == HttpStatus.SC_OK) {
				mInputStream = response.getEntity().getContent();
				long fileSize = response.getEntity().getContentLength();
				if (mCallBack != null)
					mCallBack.onHttpCallBack(httpBean,
							4098, fileSize);
				if (mInputStream != null) {
					mBaos = new ByteArrayOutputStream();
					byte[] buffer = new byte[BUFFER_SIZE];
					int len = -1;
					while (httpBean.isRunning) {
						len = mInputStream.read(buffer);
						if (len == -1)
							break;
						mBaos.write(buffer, 0, len);
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4099, len);
					}
					if (httpBean.isRunning) {
						mByte = mBaos.toByteArray();
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4100, mByte);
					} else {
						if (mCallBack != null)
							mCallBack.onHttpCallBack(httpBean,
									4102, null);
					}
				}
			} else {
				if (mCallBack != null)
					mCallBack.onHttpCallBack(httpBean,
							4101, httpCode);
			}
		} catch (Exception e) {
			mByte = null;
			e.printStackTrace();
			MLog.i(TAG, "httpPost Exception =" + e);
			MLog.i(TAG, "httpPost Exception =" + e.getMessage());
			if (mCallBack != null) {
				mCallBack.onHttpCallBack(httpBean,
						4101, e.getStackTrace());
			}
		} finally {
			try {
				if (mInputStream != null)
					mInputStream.close();
				if (mBaos != null)
					mBaos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpPost != null)
				httpPost.abort();
		}
		return mByte;
	}

	/**
	 * HTTP-POST方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param postContent
	 *            Post参数
	 * @param mCallBack
	 *            回调函数
	 * @param headerList
	 *            http协议头
	 * @return
	 */
	public static byte[] httpPost(Context context, String url,
			Object postContent, HttpCallBack mCallBack,
			List<HeaderInfo> headerList) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		httpBean.callBack = mCallBack;
		httpBean.headerList = headerList;
		return httpPost(httpBean);
	}

	/**
	 * HTTP-POST方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param postContent
	 *            Post参数
	 * @param mCallBack
	 *            回调函数
	 * @return
	 */
	public static byte[] httpPost(Context context, String url,
			Object postContent, HttpCallBack mCallBack) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		httpBean.callBack = mCallBack;
		return httpPost(httpBean);
	}

	/**
	 * HTTP-POST方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param postContent
	 *            Post参数
	 * @return
	 */
	public static byte[] httpPost(Context context, String url,
			Map<String, String> postContent) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		return httpPost(httpBean);
	}

	/**
	 * HTTP-POST方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param postContent
	 *            Post参数
	 * @param mCallBack
	 *            回调函数
	 * @return
	 */
	public static byte[] httpPost(Context context, String url,
			Map<String, String> postContent, HttpCallBack mCallBack) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		httpBean.callBack = mCallBack;
		return httpPost(httpBean);
	}

	/**
	 * HTTP-POST方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param postContent
	 *            Post参数
	 * @return
	 */
	public static byte[] httpPost(Context context, String url,
			String postContent) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		return httpPost(httpBean);
	}

	/**
	 * HTTP-POST方式下载
	 * 
	 * @param context
	 * @param url
	 *            下载地址
	 * @param postContent
	 *            Post参数
	 * @param mCallBack
	 *            回调函数
	 * @return
	 */
	public static byte[] httpPost(Context context, String url,
			String postContent, HttpCallBack mCallBack) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		httpBean.callBack = mCallBack;
		return httpPost(httpBean);
	}

	/**
	 * Retries only on NoHttpResponseException: four tries on the given client, then a fifth on a
	 * new client whose failure is thrown to the caller. Any other IOException is thrown at once.
	 * Each try may also repeat inside the client under RequestRetryHandler.
	 */
	private static HttpResponse filterExecuteGet(HttpClient httpClient,
			HttpGet httpGet, Context context) throws IOException {
		HttpResponse response = null;
		int repeat_count = 0;
		while (repeat_count < 4) {
			try {
				response = httpClient.execute(httpGet);
				// Setting the counter to 4 ends the loop after a successful execute.
				repeat_count = 4;
			} catch (NoHttpResponseException e) {
				repeat_count++;
				if (repeat_count < 4) {
					MLog.i(TAG, "重复第" + repeat_count + "次请求！");
				}
				// Reached on the fourth failure; this last try uses a new client and connection
				// pool and is not caught here.
				if (repeat_count == 4) {
					response = getHttpClient(context).execute(httpGet);
				}
			}
		}
		return response;
	}

	/**
	 * Same retry scheme as filterExecuteGet, applied to a POST whose entity is already set.
	 */
	private static HttpResponse filterExecutePost(HttpClient httpClient,
			HttpPost httpPost, Context context) throws IOException {
		HttpResponse response = null;
		int repeat_count = 0;
		while (repeat_count < 4) {
			try {
				response = httpClient.execute(httpPost);
				repeat_count = 4;
			} catch (NoHttpResponseException e) {
				repeat_count++;
				if (repeat_count < 4) {
					MLog.i(TAG, "重复第" + repeat_count + "次请求！");
				}
				if (repeat_count == 4) {
					response = getHttpClient(context).execute(httpPost);
				}
			}
		}
		return response;
	}

	/**
	 * Builds a new client on every call, each with its own ThreadSafeClientConnManager. The limits
	 * of 30 connections per route and 200 in total therefore apply to one client only.
	 * synchronized serialises only this setup.
	 */
	private synchronized static HttpClient getHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, CHARSET);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams
				.setUserAgent(
						params,
						"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
		// Thirty seconds each for waiting on a pooled connection, for connecting and for each
		// socket read. A stalled read throws, and the workers report it as 4101.
		ConnManagerParams.setTimeout(params, 30 * 1000);
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);

		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(params, 200);

		HttpProtocolParams.setUseExpectContinue(params, true);
		// Plain http on port 80 is always registered. https on 443 is registered only if
		// SSLSocketFactoryEx can be built; otherwise the exception is printed and the client has
		// http only.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		try {
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			SSLSocketFactoryEx sf = new SSLSocketFactoryEx(trustStore);
			schemeRegistry.register(new Scheme("https", sf, 443));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		// With WiFi off, the system default proxy, if one is set, becomes the route proxy; with
		// WiFi on, requests go direct. The proxy is put into params before the client is built
		// from them.
		if (!((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.isWifiEnabled()) {
			// 未开启WiFi时使用系统默认代理
			String proxyHost = android.net.Proxy.getDefaultHost();
			if (proxyHost != null) {
				HttpHost proxy = new HttpHost(proxyHost, Proxy.getDefaultPort());
				params.setParameter("http.route.default-proxy", proxy);
			}
		}
		DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient(manager,
				params);
		mDefaultHttpClient.setHttpRequestRetryHandler(requestRetryHandler);
		return mDefaultHttpClient;
	}

	/**
	 * Hands out TLS sockets from its own SSLContext while keeping the superclass's hostname
	 * verifier; the key store it receives goes only to the superclass constructor.
	 */
	static class SSLSocketFactoryEx extends SSLSocketFactory {

		private SSLContext sslContext;

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			try {
				sslContext = SSLContext.getInstance("TLS");
				// Null key and trust managers make the context fall back to the platform defaults.
				sslContext.init(null, null, new SecureRandom());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Layers TLS over an already connected socket and checks the host against the session.
			// On a mismatch it closes the socket before rethrowing the error.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			try {
				getHostnameVerifier().verify(host, sslSocket);
			} catch (IOException e) {
				try {
					sslSocket.close();
				} catch (IOException ignore) {
				}
				throw e;
			}
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Unconnected socket from the same context, so both creation paths share one TLS
			// configuration.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
