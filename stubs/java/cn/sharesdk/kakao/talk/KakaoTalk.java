// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.kakao.talk;

public class KakaoTalk {
    public static final String NAME = "KakaoTalk";
}
