package com.cl253.smssdk.listener;

/**
 * Receives the result of checking a verification code.
 */
public interface ICheckVerificationCodeCallBack {
    public void onVerificationCodeCorrect();

    public void onVerificationCodeError(int errorType, String errorMessage);
}
