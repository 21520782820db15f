package com.cl253.smssdk;

import android.content.Context;

import com.cl253.smssdk.lib.util.PreferenceStore;
import com.cl253.smssdk.lib.util.SdkProxyLoader;
import com.cl253.smssdk.server.UpdateServer;
import com.cl253.smssdk.update.SdkHelper;
import com.cl253.smssdk.update.UpdateManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Example caller of the SMS SDK (README: "SMS SDK"). Each start installs a pending
 * package, then loads the SDK; the first start also checks for an update, which downloads and
 * verifies the package from the update server stand-in; the next start installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSdkExample {

    @Test
    public void run() throws Exception {
        UpdateServer server = UpdateServer.start();
        Context context = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(context.getFilesDir(), 1000, 1000, 1000);
        try {
            start(context);
            UpdateManager.getInstance(context).checkUpdate("");
            SmsSdkTest.waitForUpdate();
            PreferenceStore prefs = PreferenceStore.getInstance(context);
            System.out.println("downloaded " + prefs.getString("P2", "") + " md5 " + prefs.getDecodedString("P1", "")
                    + ", install pending: " + prefs.getBoolean("p3", false));
            start(context);
        } finally {
            server.stop();
        }
    }

    private static void start(Context context) {
        SdkHelper.installPendingLib(context);
        File jar = new File(context.getDir("lib", Context.MODE_PRIVATE), "253_sms_sdk_s.jar");
        System.out.println("start: " + (jar.exists() ? "installed " + jar + " (" + jar.length() + " bytes)" : "no package installed"));
        SdkProxyLoader.load(context);
        System.out.println("SDK version " + SdkHelper.getSdkVersion() + ", FunctionB(FunctionA(\"你好\")) = "
                + SdkHelper.callSmsProxyB(context, SdkHelper.callSmsProxyA(context, "你好")));
    }
}
