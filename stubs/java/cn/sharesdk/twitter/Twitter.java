// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";
}
