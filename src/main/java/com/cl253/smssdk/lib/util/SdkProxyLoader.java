package com.cl253.smssdk.lib.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cl253.smssdk.proxy.ISmsSdkProxy;

import dalvik.system.DexClassLoader;

import java.io.File;

public class SdkProxyLoader {
    private static final String JAR_NAME = "253_sms_sdk_s.jar";
    private static final String PROXY_CLASS_NAME = "com.cl253.smssdk.proxy.SMSSDKProxy";
    public static DexClassLoader loader = null;
    public static ISmsSdkProxy proxy = null;

    /**
     * Loads the proxy from a jar in the app's private lib directory, which also serves as the dex
     * output directory. Failures are printed and leave loader or proxy null.
     */
    @SuppressLint("NewApi")
    public static void load(Context context) {
        String sdkJar = context.getDir("lib", Context.MODE_PRIVATE).toString() + File.separator + JAR_NAME;
        String dexOutPutDir = context.getDir("lib", Context.MODE_PRIVATE).toString();
        File f = new File(dexOutPutDir);
        if (!f.exists()) {
            f.mkdir();
        }

        try {
            loader = new DexClassLoader(sdkJar, dexOutPutDir, null, context.getClassLoader());
            Class<?> proxyClass = loader.loadClass(PROXY_CLASS_NAME);
            proxy = (ISmsSdkProxy) proxyClass.newInstance();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
