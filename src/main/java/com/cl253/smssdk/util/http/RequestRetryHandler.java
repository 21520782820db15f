/*
 * Decides whether the Apache client repeats a failed request; getHttpClient installs one shared
 * instance on every client it builds.
 */
package com.cl253.smssdk.util.http;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

class RequestRetryHandler implements HttpRequestRetryHandler {
	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
		// Checked in order: a third execution stops retries, no response retries, and a handshake
		// failure never does. Otherwise only requests without a body, such as GET, are retried.
		if (executionCount >= 3) {// 超过最大重试次数则停止重试
			return false;
		} else if (exception instanceof NoHttpResponseException) {// 服务器无响应时重试
			return true;
		} else if (exception instanceof SSLHandshakeException) {// 不要重试SSL握手异常
			return false;
		}
		HttpRequest request = (HttpRequest) context
				.getAttribute("http.request");
		if (!(request instanceof HttpEntityEnclosingRequest)) {
			return true;// 只重试非entity的请求
		}
		return false;
	}
}
