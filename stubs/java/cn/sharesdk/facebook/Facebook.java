// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";
}
