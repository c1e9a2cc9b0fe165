// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.kaixin;

public class KaiXin {
    public static final String NAME = "KaiXin";
}
