package cn.sharesdk.tencent.qq;

/**
 * Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq.QQ): only its name, which callers pass
 * to ShareSDK.getPlatform and compare with Platform.getName().
 */
public class QQ {
    public static final String NAME = "QQ";
}
