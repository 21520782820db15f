/*
 * Decides whether Apache HttpClient retries a request after an IOException, allowing at most three
 * executions in all. A missing response is retried within that limit and an SSL handshake failure
 * is not. Any other error is retried only for requests without a body, such as GET.
 */
package com.cl253.smssdk.util.http;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

class HttpRetryHandler implements HttpRequestRetryHandler {
    final HttpRequestUtilObser owner;

    HttpRetryHandler(HttpRequestUtilObser requestUtil) {
        this.owner = requestUtil;
    }

    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // executionCount is 1 after the first failure, so counts 1 and 2 allow a retry and count 3
        // stops.
        if (executionCount >= 3)
            return false;
        if ((exception instanceof NoHttpResponseException))
            return true;
        if ((exception instanceof SSLHandshakeException))
            return false;
        HttpRequest request = (HttpRequest) context.getAttribute("http.request");
        // 只重试不带请求体的请求
        return !(request instanceof HttpEntityEnclosingRequest);
    }
}
