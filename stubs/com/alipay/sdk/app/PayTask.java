package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay client SDK's PayTask (billing: not rebuilt). payV2 answers "unpaid"
 * (resultStatus 6001, the user left the payment) unless a test has called {@link #payNext()}: then
 * that one payment answers "paid" (9000) and, as the payment service would, posts the paid notice
 * (out_trade_no, total_amount, trade_status=TRADE_SUCCESS) to the order info's notify_url.
 * The order info is the merchant server's "key=value&key=value" string (values URL-encoded).
 */
public class PayTask {

    private static boolean paidNext;

    /** Test hook: the next payV2 call answers paid. Only a test calls this. */
    public static synchronized void payNext() {
        paidNext = true;
    }

    private static synchronized boolean takePaid() {
        boolean paid = paidNext;
        paidNext = false;
        return paid;
    }

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> info = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                info.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("memo", "");
        result.put("result", "");
        if (!takePaid()) {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            return result;
        }
        String notifyUrl = info.get("notify_url");
        if (notifyUrl != null && !notify(notifyUrl, info)) {
            result.put("resultStatus", "6002");
            result.put("memo", "网络连接出错");
            return result;
        }
        result.put("resultStatus", "9000");
        result.put("result", "{\"out_trade_no\":\"" + info.getOrDefault("out_trade_no", "")
                + "\",\"total_amount\":\"" + info.getOrDefault("total_amount", "") + "\"}");
        return result;
    }

    private static boolean notify(String notifyUrl, Map<String, String> info) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(notifyUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String body = "trade_status=TRADE_SUCCESS"
                    + "&out_trade_no=" + URLEncoder.encode(info.getOrDefault("out_trade_no", ""), StandardCharsets.UTF_8)
                    + "&total_amount=" + URLEncoder.encode(info.getOrDefault("total_amount", ""), StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            conn.getInputStream().close();
            return status / 100 == 2;
        } catch (Exception e) {
            return false;
        }
    }
}
