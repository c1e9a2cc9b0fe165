// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.google;

public class GooglePlus {
    public static final String NAME = "GooglePlus";
}
