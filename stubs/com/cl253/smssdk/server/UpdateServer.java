package com.cl253.smssdk.server;

import com.cl253.smssdk.proxy.SMSSDKProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Stand-in for the SMS SDK's update and download server. A JDK HTTP server on the loopback
 * address, on a free port; start() points the SDK at it through the system property
 * smssdk.server (read by HttpUtils).
 * - POST thirdParty/SDK/conf.html, body {"data": FunctionA(json)} with json {"sdkVersion","a"}:
 *   answers {"ret":0,"data": FunctionA(inner)}, where inner is {"ret":0,"filePath","fileName",
 *   "md5"} when the client's sdkVersion differs from this server's version, else {"ret":1}.
 * - GET sdk/<fileName>: the package, a zip holding 253_sms_sdk_s.jar (the proxy's classes), with
 *   Content-Length; a "Range: bytes=S-T" header gets 206 with the bytes from S (T past the end
 *   means the end), unless ignoreRange is set: then it gets 200 with the whole package, as from a
 *   server that ignores Range. Every Range header seen is kept in ranges.
 */
public class UpdateServer {
	public static final String FILE_NAME = "253_sms_sdk.zip";
	public String version = "1.0.1";
	public final byte[] pkg;
	public final String md5;
	public final List<String> ranges = new CopyOnWriteArrayList<>();
	public volatile boolean ignoreRange;
	private final HttpServer server;
	private final SMSSDKProxy proxy = new SMSSDKProxy();

	private UpdateServer() throws Exception {
		pkg = zip("253_sms_sdk_s.jar", zip("com/cl253/smssdk/proxy/SMSSDKProxy.class",
				readClass(SMSSDKProxy.class), "com/cl253/smssdk/utils/Constant.class",
				readClass(com.cl253.smssdk.utils.Constant.class)));
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(pkg)) hex.append(String.format("%02x", b));
		md5 = hex.toString();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/thirdParty/SDK/conf.html", this::conf);
		server.createContext("/sdk/", this::download);
		server.start();
	}

	public static UpdateServer start() throws Exception {
		UpdateServer s = new UpdateServer();
		System.setProperty("smssdk.server", s.baseUrl());
		return s;
	}

	public String baseUrl() {
		InetSocketAddress a = server.getAddress();
		return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void conf(HttpExchange ex) throws IOException {
		JSONObject inner = new JSONObject();
		try {
			JSONObject body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			JSONObject req = new JSONObject(proxy.FunctionB(null, body.optString("data")));
			if (version.equals(req.optString("sdkVersion"))) {
				inner.put("ret", 1);
			} else {
				inner.put("ret", 0).put("fileName", FILE_NAME).put("md5", md5)
						.put("filePath", baseUrl().substring("http://".length()) + "sdk/" + FILE_NAME);
			}
			byte[] answer = new JSONObject().put("ret", 0).put("data", proxy.FunctionA(null, inner.toString()))
					.toString().getBytes(StandardCharsets.UTF_8);
			reply(ex, 200, answer, 0, answer.length);
		} catch (Exception e) {
			reply(ex, 400, new byte[0], 0, 0);
		}
	}

	private void download(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/sdk/" + FILE_NAME)) {
			reply(ex, 404, new byte[0], 0, 0);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) ranges.add(range);
		if (range == null || !range.startsWith("bytes=") || ignoreRange) {
			reply(ex, 200, pkg, 0, pkg.length);
			return;
		}
		String[] se = range.substring(6).split("-", 2);
		long start = Long.parseLong(se[0]);
		long end = se[1].isEmpty() ? pkg.length - 1 : Math.min(Long.parseLong(se[1]), pkg.length - 1);
		if (start >= pkg.length || start > end) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + pkg.length);
			reply(ex, 416, new byte[0], 0, 0);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + pkg.length);
		reply(ex, 206, pkg, (int) start, (int) (end - start + 1));
	}

	// The SDK's length probe drops the connection after the headers: a failed write is expected.
	private static void reply(HttpExchange ex, int code, byte[] data, int from, int len) {
		try (OutputStream out = ex.getResponseBody()) {
			ex.sendResponseHeaders(code, len == 0 ? -1 : len);
			out.write(data, from, len);
		} catch (IOException ignore) {
		} finally {
			ex.close();
		}
	}

	private static byte[] readClass(Class<?> c) throws IOException {
		return readAll(c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class"));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static byte[] zip(Object... nameAndBytes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nameAndBytes.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
				zip.write((byte[]) nameAndBytes[i + 1]);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
