// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.youdao;

public class YouDao {
    public static final String NAME = "YouDao";
}
