package com.cl253.smssdk.listener;

/**
 * Receives the result of a code request; success carries a transaction id.
 */
public interface IGetVerificationCodeCallBack {
    void onResultSuccess(String transactionId);

    void onResultFail(int errorType, String errorMessage);
}
