package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK), the third-party sign-in service (QQ, Weibo).
 * It is not rebuilt: every sign-in answers "cancelled", unless a test's own call gives an account:
 *   ShareSDK.giveAccount(QQ.NAME, "QQ123", userData)  // the next sign-in on QQ completes with it
 * Callers use initSDK(Context) and getPlatform(String).
 */
public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<>();
    private static final HashMap<String, Object[]> accounts = new HashMap<>();

    /** the real SDK reads its app keys here; the stand-in needs none */
    public static void initSDK(Context context) {
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    /** For tests: the next sign-in on that platform completes as this user (id and user data). */
    public static synchronized void giveAccount(String platformName, String userId, HashMap<String, Object> userData) {
        accounts.put(platformName, new Object[]{userId, userData});
    }

    static synchronized Object[] takeAccount(String platformName) {
        return accounts.remove(platformName);
    }
}
