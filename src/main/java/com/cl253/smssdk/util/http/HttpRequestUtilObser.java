/*
 * Performs blocking HTTP GET and POST calls over Apache HttpClient and either returns the body as
 * bytes or, for ranged GETs, writes it into a file at a given offset. Each public overload fills
 * an HttpState bean and hands it to one core method. That method builds a fresh client through
 * getHttpClient, runs the request through a filterExecute retry loop, and reads the body in
 * 1024-byte chunks. Progress goes at each stage through notifyHttpChange to the shared
 * HttpObservable, and reading stops early once the bean's isRunning flag is cleared. The finally
 * blocks close the streams and abort the request on every path through the try.
 */
package com.cl253.smssdk.util.http;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import com.cl253.smssdk.util.MLog;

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

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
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
import org.apache.http.protocol.HTTP;

/**
 * http-client请求工具类
 */
public class HttpRequestUtilObser {

    /**
     * Created lazily by getInstance; the constructor is public, so other instances can exist
     * alongside this one.
     */
    private static HttpRequestUtilObser mHttpRequet = null;
    private final String TAG = HttpRequestUtilObser.class.getSimpleName();
    /**
     * 设置HTTP请求的上传数据编码方式
     */
    private final String CHARSET = HTTP.UTF_8;
    /**
     * 设置HTTP请求的读写缓存大小
     */
    private final int BUFFER_SIZE = 1024;

    /**
     * Shared by every client that getHttpClient builds; it decides retries inside a single execute
     * call, beneath the outer loop in filterExecuteGet and filterExecutePost.
     */
    private HttpRequestRetryHandler requestRetryHandler = new HttpRetryHandler(this);

    /**
     * Receives every event sent by notifyHttpChange; it comes from HttpObservable's singleton, so
     * all instances report to the same observable.
     */
    private HttpObservable mObservable;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static HttpRequestUtilObser getInstance() {
        if (null == mHttpRequet) {
            mHttpRequet = new HttpRequestUtilObser();
        }
        return mHttpRequet;
    }

    public HttpRequestUtilObser() {
        mObservable = HttpObservable.getInstance();
    }

    /**
     * http getURL 请求
     *
     * @param httpBean 请求数据实体类
     * @return
     */
    public byte[] httpGet(HttpState.HttpBean httpBean) {
        // Returns the whole body on HTTP 200 and null otherwise. State codes go out in this order:
        // 4097 before the call, 4098 with the content length, 4099 with each chunk's byte count,
        // then either 4100 with the bytes or 4102 if isRunning was cleared mid-read. A non-200
        // status or an exception sends 4101 instead, carrying the status code or the exception
        // message.
        MLog.i(TAG, "httpGet url =" + httpBean.url);
        HttpGet httpGet = new HttpGet(httpBean.url);
        // setHeader replaces any existing header of the same name, so a later list entry with a
        // repeated name wins over an earlier one.
        if (null != httpBean.headerList && httpBean.headerList.size() > 0) {
            for (int i = 0; i < httpBean.headerList.size(); i++) {
                httpGet.setHeader(httpBean.headerList.get(i).getName(), httpBean.headerList.get(i).getValue());
            }
        }
        notifyHttpChange(4097, null, httpBean);
        InputStream is = null;
        ByteArrayOutputStream outstream = null;
        try {
            // Any IOException other than the retried no-response case is thrown out of here, and
            // the catch below turns it into a 4101.
            HttpResponse response = filterExecuteGet(getHttpClient(httpBean.context), httpGet, httpBean.context);
            int httpCode = response.getStatusLine().getStatusCode();
            MLog.i(TAG, "httpGet httpCode =" + httpCode);
            if (HttpStatus.SC_OK == httpCode) {
                is = response.getEntity().getContent();
                notifyHttpChange(4098, response.getEntity().getContentLength(), httpBean);
                byte[] buff = new byte[BUFFER_SIZE];
                // If the entity gives no stream, no end state is sent and the method falls through
                // to return null.
                if (null != is) {
                    outstream = new ByteArrayOutputStream();
                    int len = -1;
                    // Clearing isRunning stops the loop before the next read; a read that is
                    // already blocked still waits for data or for the 30 s socket timeout.
                    while (httpBean.isRunning) {
                        len = is.read(buff);
                        if (len == -1)
                            break;
                        else {
                            outstream.write(buff, 0, len);
                            // Reports the size of this chunk, not a running total; for example, a
                            // 2500-byte body may arrive as 1024, 1024 and 452 if each read fills
                            // the buffer.
                            notifyHttpChange(4099, len, httpBean);
                        }
                    }
                    // Checked again because the loop also exits when isRunning turns false; in
                    // that case the data already read is discarded.
                    if (httpBean.isRunning) {
                        byte[] resp = outstream.toByteArray();
                        notifyHttpChange(4100, resp, httpBean);
                        return resp;
                    } else {
                        notifyHttpChange(4102, null, httpBean);
                        return null;
                    }
                }
            } else
                notifyHttpChange(4101, httpCode, httpBean);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.i(TAG, "httpGet Exception =" + e);
            MLog.i(TAG, "httpGet Exception =" + e.getMessage());
            notifyHttpChange(4101, e.getMessage(), httpBean);

        } finally {
            try {
                if (null != is) {
                    is.close();
                }
                if (null != outstream) {
                    outstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpGet != null) {
                // Runs after the body is consumed and releases the connection; after an early stop
                // it also cuts off the unread rest of the body.
                httpGet.abort();
            }
        }
        return null;
    }

    /**
     * http getURL 请求
     *
     * @param context
     * @param url
     * @return
     */
    public byte[] httpGet(Context context, String url) {
        // The caller never holds this bean, so a request made through this overload cannot be
        // cancelled with isRunning.
        HttpState.HttpBean httpBean = new HttpState.HttpBean();
        httpBean.context = context;
        httpBean.url = url;
        return httpGet(httpBean);
    }

    /**
     * http getURL 请求
     *
     * @param context
     * @param url
     * @param list
     * @return
     */
    public byte[] httpGet(Context context, String url, List<HttpState.HeaderInfo> list) {
        HttpState.HttpBean httpBean = new HttpState.HttpBean();
        httpBean.context = context;
        httpBean.url = url;
        httpBean.headerList = list;
        return httpGet(httpBean);
    }

    /**
     * FTP 使用http getURL 请求
     *
     * @param httpFTPBean 请求数据实体类
     */
    public void httpGetFTP(HttpState.HttpFTPBean httpFTPBean) {
        // Writes the response straight into filePath instead of buffering it: at offset start on a
        // 206 response, or at offset 0 on a 200. It sends the same state sequence as httpGet,
        // except that 4100 carries null because the data is in the file.
        RandomAccessFile oSavedFile = null;
        String filePath = httpFTPBean.filePath;
        // Keeps everything up to and including the last '/'; for example, "/sdcard/dl/a.bin" gives
        // "/sdcard/dl/", and that directory is created before the file is opened.
        String FolderPath = filePath.substring(0, filePath.lastIndexOf("/") + 1).trim();
        File folder = new File(FolderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(filePath);
        MLog.i(TAG, "httpGetFTP url =" + httpFTPBean.url);
        HttpGet httpGet = new HttpGet(httpFTPBean.url);
        if (null != httpFTPBean.headerList && httpFTPBean.headerList.size() > 0) {
            for (int i = 0; i < httpFTPBean.headerList.size(); i++) {
                httpGet.setHeader(httpFTPBean.headerList.get(i).getName(), httpFTPBean.headerList.get(i).getValue());
            }
        }
        // HTTP ranges include both ends; for example, start 0 and end 1023 request the first 1024
        // bytes.
        httpGet.setHeader("Range", "bytes=" + httpFTPBean.start + "-" + httpFTPBean.end);
        MLog.i(TAG, "httpGetFTP Range start=" + httpFTPBean.start + "  end = " + httpFTPBean.end);
        notifyHttpChange(4097, null, httpFTPBean);
        InputStream is = null;
        try {
            // Mode "rw" creates the file if it is absent and keeps the bytes already in it, so
            // separate calls can fill different ranges of one file.
            oSavedFile = new RandomAccessFile(file, "rw");
            // The file is positioned before the request is sent, and it is moved back to 0 below
            // if the server answers with a full 200.
            oSavedFile.seek(httpFTPBean.start);

            HttpResponse response = filterExecuteGet(getHttpClient(httpFTPBean.context), httpGet, httpFTPBean.context);
            int httpCode = response.getStatusLine().getStatusCode();
            MLog.i(TAG, "httpGetFTP httpCode =" + httpCode);

            // A plain 200 is accepted too: its body is the whole resource, so it is written from
            // offset 0.
            if (HttpStatus.SC_OK == httpCode || HttpStatus.SC_PARTIAL_CONTENT == httpCode) {
                if (HttpStatus.SC_OK == httpCode)
                    oSavedFile.seek(0);

                is = response.getEntity().getContent();
                notifyHttpChange(4098, response.getEntity().getContentLength(), httpFTPBean);
                byte[] buff = new byte[BUFFER_SIZE];
                if (null != is) {
                    int len = -1;
                    while (httpFTPBean.isRunning) {
                        len = is.read(buff);
                        if (len == -1)
                            break;
                        else {
                            oSavedFile.write(buff, 0, len);
                            notifyHttpChange(4099, len, httpFTPBean);
                        }
                    }
                    // After a cancel, the bytes already written stay in the file, so it may hold
                    // only part of the range.
                    if (httpFTPBean.isRunning)
                        notifyHttpChange(4100, null, httpFTPBean);
                    else
                        notifyHttpChange(4102, null, httpFTPBean);
                }
            } else
                notifyHttpChange(4101, httpCode, httpFTPBean);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.i(TAG, "httpGetFTP Exception =" + e);
            MLog.i(TAG, "httpGetFTP Exception =" + e.getMessage());
            notifyHttpChange(4101, e.getMessage(), httpFTPBean);

        } finally {
            try {
                if (null != is) {
                    is.close();
                }
                if (null != oSavedFile) {
                    oSavedFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpGet != null) {
                httpGet.abort();
            }
        }

    }

    /**
     * FTP 使用http getURL 请求
     *
     * @param context
     * @param url
     * @param start
     * @param end
     */
    public void httpGetFTP(Context context, String url, long start, long end, String filePath) {
        // The caller never holds this bean, so this download cannot be cancelled through
        // isRunning.
        HttpState.HttpFTPBean httpFTPBean = new HttpState.HttpFTPBean();
        httpFTPBean.context = context;
        httpFTPBean.url = url;
        httpFTPBean.start = start;
        httpFTPBean.end = end;
        httpFTPBean.filePath = filePath;
        httpGetFTP(httpFTPBean);
    }

    /**
     * FTP 使用http getURL 请求
     *
     * @param context
     * @param url
     * @param list
     * @param start
     * @param end
     */
    public void httpGetFTP(Context context, String url, List<HttpState.HeaderInfo> list, long start, long end, String filePath) {
        HttpState.HttpFTPBean httpFTPBean = new HttpState.HttpFTPBean();
        httpFTPBean.context = context;
        httpFTPBean.url = url;
        httpFTPBean.start = start;
        httpFTPBean.end = end;
        httpFTPBean.headerList = list;
        httpFTPBean.filePath = filePath;
        httpGetFTP(httpFTPBean);
    }

    /**
     * http getURL 请求
     *
     * @param context
     * @param url
     * @param list
     * @return
     */
    public long getUrlContentLength(Context context, String url, List<HttpState.HeaderInfo> list) {
        // Issues a full GET rather than a HEAD and reads only the response headers; the abort in
        // finally drops the body. It returns the entity's content length on 200, which is negative
        // when the server sends none, and 0 on any other status or on an exception. No state
        // notifications are sent.
        MLog.i(TAG, "getUrlContentLength url =" + url);
        HttpGet httpGet = new HttpGet(url);
        if (null != list && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                httpGet.setHeader(list.get(i).getName(), list.get(i).getValue());
            }
        }
        try {
            HttpResponse response = filterExecuteGet(getHttpClient(context), httpGet, context);
            int httpCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == httpCode)
                return response.getEntity().getContentLength();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpGet != null) {
                httpGet.abort();
            }
        }
        return 0;
    }

    /**
     * http post请求
     *
     * @param httpBean
     * @return
     */
    public byte[] httpPost(HttpState.HttpBean httpBean) {
        // Follows httpGet's reading and state sequence, but a non-200 status sends 4101 with null
        // rather than the status code.
        MLog.i(TAG, "httpPost Map<String, String> url =" + httpBean.url);
        HttpPost httpPost = null;
        ByteArrayOutputStream outstream = null;
        InputStream is = null;
        try {
            httpPost = new HttpPost(httpBean.url);
            if (null != httpBean.headerList && httpBean.headerList.size() > 0) {
                for (int i = 0; i < httpBean.headerList.size(); i++) {
                    httpPost.setHeader(httpBean.headerList.get(i).getName(), httpBean.headerList.get(i).getValue());
                }
            }
            // A Map becomes a UTF-8 form-encoded body and a String is sent as raw bytes in the
            // platform default charset. Null or any other type sends no body.
            if (null != httpBean.postContent) {
                if (httpBean.postContent instanceof Map<?, ?>) {
                    // The cast is unchecked; if a key or value is not a String, the failure
                    // happens when it is read in the loop and ends up in the catch as a 4101.
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) httpBean.postContent;
                    List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                    for (String key : map.keySet()) {
                        String value = map.get(key);
                        MLog.e(TAG, "----->" + key);
                        list.add(new BasicNameValuePair(key, value));
                    }
                    httpPost.setEntity(new UrlEncodedFormEntity(list, CHARSET));
                } else if (httpBean.postContent instanceof String) {
                    String postString = (String) httpBean.postContent;
                    httpPost.setEntity(new ByteArrayEntity(postString.getBytes()));
                }
            }

            // Sent only after the entity is built, so a failure while building it goes straight to
            // 4101 with no 4097 first.
            notifyHttpChange(4097, null, httpBean);
            HttpResponse response = filterExecutePost(getHttpClient(httpBean.context), httpPost, httpBean.context);
            int httpCode = response.getStatusLine().getStatusCode();
            MLog.i(TAG, "httpPost httpCode =" + httpCode);
            if (HttpStatus.SC_OK == httpCode) {
                is = response.getEntity().getContent();
                notifyHttpChange(4098, response.getEntity().getContentLength(), httpBean);
                byte[] buff = new byte[BUFFER_SIZE];
                if (null != is) {
                    outstream = new ByteArrayOutputStream();
                    int len = -1;
                    while (httpBean.isRunning) {
                        len = is.read(buff);
                        if (len == -1)
                            break;
                        else {
                            outstream.write(buff, 0, len);
                            notifyHttpChange(4099, len, httpBean);
                        }
                    }
                    if (httpBean.isRunning) {
                        byte[] resp = outstream.toByteArray();
                        notifyHttpChange(4100, resp, httpBean);
                        return resp;
                    } else {
                        notifyHttpChange(4102, null, httpBean);
                        return null;
                    }
                }

            } else
                notifyHttpChange(4101, null, httpBean);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.i(TAG, "httpPost Exception =" + e);
            MLog.i(TAG, "httpPost Exception =" + e.getMessage());
            notifyHttpChange(4101, e.getMessage(), httpBean);
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
                if (null != outstream) {
                    outstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpPost != null) {
                httpPost.abort();
            }
        }
        return null;
    }

    /**
     * http post请求
     *
     * @param context
     * @param url
     * @param postContent
     * @param list
     * @return
     */
    public byte[] httpPost(Context context, String url, Object postContent, List<HttpState.HeaderInfo> list) {
        HttpState.HttpBean httpBean = new HttpState.HttpBean();
        httpBean.context = context;
        httpBean.url = url;
        httpBean.postContent = postContent;
        httpBean.headerList = list;
        return httpPost(httpBean);
    }

    /**
     * http post请求
     *
     * @param context
     * @param url
     * @param postContent
     * @return
     */
    public byte[] httpPost(Context context, String url, Object postContent) {
        HttpState.HttpBean httpBean = new HttpState.HttpBean();
        httpBean.context = context;
        httpBean.url = url;
        httpBean.postContent = postContent;
        return httpPost(httpBean);
    }

    /**
     * http post请求
     *
     * @param context
     * @param url
     * @param postContent
     * @return
     */
    public byte[] httpPost(Context context, String url, Map<String, String> postContent) {
        // The Map and String overloads differ only in static type; all four end in the same core
        // httpPost, which picks the encoding at run time.
        HttpState.HttpBean httpBean = new HttpState.HttpBean();
        httpBean.context = context;
        httpBean.url = url;
        httpBean.postContent = postContent;
        return httpPost(httpBean);
    }

    /**
     * http post请求
     *
     * @param context
     * @param url
     * @param postContent
     * @return
     */
    public byte[] httpPost(Context context, String url, String postContent) {
        HttpState.HttpBean httpBean = new HttpState.HttpBean();
        httpBean.context = context;
        httpBean.url = url;
        httpBean.postContent = postContent;
        return httpPost(httpBean);
    }

    /**
     * 执行http get请求，无响应时重试
     *
     * @param httpclient
     * @param httpGet
     * @param context
     * @return
     */
    private HttpResponse filterExecuteGet(HttpClient httpclient, HttpGet httpGet, Context context) throws IOException {
        // Retries only on NoHttpResponseException; any other IOException propagates at once. With
        // a limit of 4, failures raise retryTime to 1, 2 and 3, each logged and retried on the
        // same client. The fourth failure makes retryTime 4, and one last attempt then runs on a
        // freshly built client. Since HttpRetryHandler tries each execute up to three times, one
        // request can be sent up to 15 times.
        HttpResponse response = null;
        int httpResultLimit = 4;
        int retryTime = 0;
        while (retryTime < httpResultLimit) {
            try {
                response = httpclient.execute(httpGet);
                break;
            } catch (NoHttpResponseException e) {
                retryTime++;
                if (retryTime < httpResultLimit) {
                    MLog.i(TAG, "重复第" + retryTime + "次请求！");
                }
                // Runs after the last increment, so the loop condition ends the loop whether or
                // not this call succeeds; if it fails, the exception leaves the method.
                if (retryTime == httpResultLimit) {
                    response = getHttpClient(context).execute(httpGet);
                }
            }
        }
        return response;
    }

    /**
     * 执行http post请求，无响应时重试
     *
     * @param httpclient
     * @param httpPost
     * @param context
     * @return
     */
    private HttpResponse filterExecutePost(HttpClient httpclient, HttpPost httpPost, Context context) throws IOException {
        // Uses the same retry scheme as filterExecuteGet; a POST also gets the handler's
        // no-response retries, because that check comes before the request-body test.
        HttpResponse response = null;
        int httpResultLimit = 4;
        int retryTime = 0;
        while (retryTime < httpResultLimit) {
            try {
                response = httpclient.execute(httpPost);
                break;
            } catch (NoHttpResponseException e) {
                retryTime++;
                if (retryTime < httpResultLimit) {
                    MLog.i(TAG, "重复第" + retryTime + "次请求！");
                }
                if (retryTime == httpResultLimit) {
                    response = getHttpClient(context).execute(httpPost);
                }
            }
        }
        return response;
    }

    /**
     * Builds a new client with its own connection manager on every call, so the 30-per-route and
     * 200-total limits apply to that client alone and no pool is shared between requests. The
     * method is synchronized on this instance, so threads build clients one at a time.
     */
    private synchronized HttpClient getHttpClient(Context context) {

        HttpParams params = new BasicHttpParams();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEnable = wifiManager.isWifiEnabled();
        // This tests whether the Wi-Fi radio is switched on, not whether it is connected. Only
        // while it is off, and only if a system default host exists, does traffic go through that
        // proxy.
        if (!isWifiEnable) {
            String proxyHost = Proxy.getDefaultHost();
            if (proxyHost != null) {
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, Proxy.getDefaultPort()));
            }
        }
        // HTTP协议版本
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // 字符集合
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams.setUserAgent(params, "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

        // 30000 ms (30 s) is used for all three waits below. A stalled read throws and reaches the
        // caller's catch as a 4101, though for a GET the retry handler may try again first.
        int timeout = 30000;
        /**
         * 从连接池获取连接的超时时间
         */
        ConnManagerParams.setTimeout(params, timeout);
        /**
         * 连接超时时间
         */
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        /**
         * 读取超时时间
         */
        HttpConnectionParams.setSoTimeout(params, timeout);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 200);
        HttpProtocolParams.setUseExpectContinue(params, true);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If building the TLS factory throws, the error is only printed and only http is
        // registered, so this client cannot execute https URLs.
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
            schReg.register(new Scheme("https", sf, 443));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        DefaultHttpClient client = new DefaultHttpClient(conMgr, params);

        // Replaces the library's default retry rules with the shared HttpRetryHandler.
        client.setHttpRequestRetryHandler(requestRetryHandler);
        return client;
    } // getHttpClient end

    /**
     * Builds one HttpInfoBean per event and carries the request bean in it, which identifies the
     * request the event belongs to.
     */
    public void notifyHttpChange(int state, Object obj, HttpState.HttpBaseBean httpBaseBean) {
        HttpInfoBean httpInfoBean = new HttpInfoBean();
        httpInfoBean.httpBaseBean = httpBaseBean;
        httpInfoBean.httpState = state;
        httpInfoBean.obj = obj;
        mObservable.notifyOnChange(httpInfoBean);

    }

    /**
     * What obj holds depends on httpState: null, a content length, a chunk size, the body bytes, a
     * status code or an error message, as sent by the request methods above.
     */
    public static class HttpInfoBean {
        public HttpState.HttpBaseBean httpBaseBean;// 网络请求及参数
        public int httpState;// 网络请求状态
        public Object obj;// 网络返回的内容
    }

    /**
     * Overrides the socket creation of Apache's SSLSocketFactory so that sockets come from a TLS
     * SSLContext set up with the platform's default key and trust managers.
     */
    class SSLSocketFactoryEx extends SSLSocketFactory {
        private SSLContext sslContext;

        public SSLSocketFactoryEx(java.security.KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            super(truststore);
            try {
                sslContext = SSLContext.getInstance("TLS");
                // 使用系统默认的证书校验
                sslContext.init(null, null, new SecureRandom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // The layered form, used when TLS runs over an already open socket such as a proxy
            // tunnel.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the connection manager then connects.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
