// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.renren;

public class Renren {
    public static final String NAME = "Renren";
}
