// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.instagram;

public class Instagram {
    public static final String NAME = "Instagram";
}
