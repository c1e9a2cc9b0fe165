// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.kakao.story;

public class KakaoStory {
    public static final String NAME = "KakaoStory";
}
