// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.pocket;

public class Pocket {
    public static final String NAME = "Pocket";
}
