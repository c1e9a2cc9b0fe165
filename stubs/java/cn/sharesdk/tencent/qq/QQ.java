// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
