/*
 * Copies the "resultStatus" and "result" entries from the payment result map when constructed; a
 * missing key leaves the matching field null.
 */
package com.zenritia.wind.util;

import java.util.Map;

/**
 * 支付宝支付结果：payV2 返回的 Map（resultStatus、result、memo）
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	/**
	 * 支付状态码，9000 为支付成功
	 */
	public String getResultStatus() {
		return resultStatus;
	}

	/**
	 * 交易信息
	 */
	public String getResult() {
		return result;
	}
}
