package cn.sharesdk.sina.weibo;

/**
 * Stand-in for ShareSDK's Sina Weibo platform (cn.sharesdk.sina.weibo.SinaWeibo): only its name,
 * which callers pass to ShareSDK.getPlatform and compare with Platform.getName().
 */
public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
