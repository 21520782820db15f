package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's per-platform account store (cn.sharesdk.framework.PlatformDb, what
 * Platform.k() returns): the signed-in user's id, d() (null when nobody is signed in).
 */
public class PlatformDb {
    String userId;

    public String d() {
        return userId;
    }
}
