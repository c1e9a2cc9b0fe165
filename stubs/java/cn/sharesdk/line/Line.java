// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.line;

public class Line {
    public static final String NAME = "Line";
}
