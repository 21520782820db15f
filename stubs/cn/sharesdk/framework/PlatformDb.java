package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's per-platform account store (cn.sharesdk.framework.PlatformDb, what
 * Platform.getDb() returns): the signed-in user's id, getUserId() (null when nobody is signed in).
 */
public class PlatformDb {
    String userId;

    public String getUserId() {
        return userId;
    }
}
