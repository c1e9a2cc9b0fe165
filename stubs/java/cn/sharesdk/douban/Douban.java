// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.douban;

public class Douban {
    public static final String NAME = "Douban";
}
