/*
 * Tests ShareSdkModule by invoking its jsmethod_ entries by reflection, with a listener that
 * records each (ret, err) pair. No looper is pumped, so the tests depend on the module replying
 * before invoke returns. The app key and platform credentials come from system properties that are
 * set before each test and cleared after. Results are read from static ShareSDK state:
 * OnekeyShare.lastShown, each Platform's last shared params, and the registered platform info.
 */
package com.dorrobex.shareSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareSdkModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object[]> replies = new ArrayList<Object[]>();

    @Before
    public void setUp() {
        System.setProperty("mobShare.android_api_key", "app-key");
        System.setProperty("mobShare_qq_apiKey", "qq-id");
        System.setProperty("mobShare_qq_apiSecret", "qq-secret");
        System.setProperty("mobShare_twitter_apiKey", "tw-key");
        System.setProperty("mobShare_twitter_registUrl", "https://cb");
    }

    @After
    public void tearDown() {
        // Clearing them keeps the credentials from leaking into other tests in the same JVM.
        for (String name : new String[]{"mobShare.android_api_key", "mobShare_qq_apiKey",
                "mobShare_qq_apiSecret", "mobShare_twitter_apiKey", "mobShare_twitter_registUrl"}) {
            System.clearProperty(name);
        }
    }

    /**
     * Each call builds a new module; replies is not locked because it is read only after the call
     * returns.
     */
    private void call(String method, String params) throws Exception {
        UZModuleContext uzContext = new UZModuleContext(new JSONObject(params), context,
                new UZModuleContext.Listener() {
                    public void onReply(Object ret, JSONObject err) {
                        replies.add(new Object[]{ret, err});
                    }
                });
        ShareSdkModule.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(new ShareSdkModule(new UZWebView(context)), uzContext);
    }

    /**
     * Checks there is exactly one reply and returns its ret.
     */
    private JSONObject onlyReply() {
        assertEquals(1, replies.size());
        return (JSONObject) replies.get(0)[0];
    }

    private JSONObject onlyError() {
        JSONObject ret = onlyReply();
        // optBoolean defaults to true, so an error reply that lacks status fails here as well.
        assertFalse(ret.optBoolean("status", true));
        return (JSONObject) replies.get(0)[1];
    }

    @Test
    public void shareOpensTheDialogWithTheGivenFields() throws Exception {
        // Only the first image is used; as an https URL it goes to imageUrl, and 'x.png' is
        // ignored.
        call("share", "{title:'Hi',titleUrl:'https://t',text:'Body',imgPaths:['https://img/1.png','x.png'],url:'https://u'}");
        assertTrue(onlyReply().getBoolean("status"));
        assertNull(replies.get(0)[1]);
        OnekeyShare shown = OnekeyShare.lastShown;
        assertEquals("Hi", shown.get("title"));
        assertEquals("https://t", shown.get("titleUrl"));
        assertEquals("Body", shown.get("text"));
        assertEquals("https://img/1.png", shown.get("imageUrl"));
        assertEquals("https://u", shown.get("url"));
    }

    @Test
    public void shareToSendsStraightToThePlatform() throws Exception {
        call("shareTo", "{target:'qq',title:'Hi',text:'Body'}");
        assertTrue(onlyReply().getBoolean("status"));
        // Target 'qq' maps to the platform named "QQ", which receives the share directly, with
        // qq-id registered as its AppId.
        Platform.ShareParams sent = ShareSDK.getPlatform("QQ").getShared();
        assertEquals("Hi", sent.get("title"));
        assertEquals("Body", sent.get("text"));
        assertEquals("qq-id", ShareSDK.getPlatformDevInfo("QQ").get("AppId"));
    }

    @Test
    public void loginAnswersWithTheSignedInAccount() throws Exception {
        // An account is put in QQ's store first, so showUser answers with it instead of signing
        // in.
        PlatformDb db = ShareSDK.getPlatform("QQ").getDb();
        db.put("token", "tok");
        db.put("userID", "42");
        db.put("nickname", "Ann");
        db.put("icon", "https://icon");
        call("login", "{name:'qq'}");
        JSONObject ret = onlyReply();
        assertNull(replies.get(0)[1]);
        assertTrue(ret.getBoolean("status"));
        // The reply's uid comes from userID, and icon and token come from the same store.
        assertEquals("42", ret.get("uid"));
        assertEquals("https://icon", ret.get("icon"));
        assertEquals("Ann", ret.get("nickname"));
        assertEquals("tok", ret.get("token"));
    }

    @Test
    public void failedLoginAnswersTheCallerWithAnError() throws Exception {
        // Clears the account; the expected error shows that no non-empty key is registered for
        // SinaWeibo, so showUser cannot sign in.
        ShareSDK.getPlatform("SinaWeibo").removeAccount();
        call("login", "{name:'sinaWb'}");
        JSONObject err = onlyError();
        // The error code is ACTION_USER_INFOR, 8.
        assertEquals(Platform.ACTION_USER_INFOR, err.getInt("code"));
        assertEquals("SinaWeibo is not authorised", err.getString("msg"));
    }

    @Test
    public void withoutAnApiKeyOnlyStatusFalseIsAnswered() throws Exception {
        // Without the app key the module only answers status false with a null err, and registers
        // nothing for SinaWeibo.
        System.clearProperty("mobShare.android_api_key");
        call("shareTo", "{target:'sinaWb',text:'Body'}");
        assertFalse(onlyReply().getBoolean("status"));
        assertNull(replies.get(0)[1]);
        assertNull(ShareSDK.getPlatformDevInfo("SinaWeibo"));
    }

    @Test
    public void credentialsAreRegisteredUnderEachPlatformsOwnNames() throws Exception {
        // A share registers each platform's credentials under that platform's own key names:
        // AppId, AppSecret and RedirectUrl for QQ, and ConsumerKey, ConsumerSecret and CallbackUrl
        // for Twitter.
        call("share", "{text:'Body'}");
        HashMap<String, Object> qq = ShareSDK.getPlatformDevInfo("QQ");
        assertEquals("qq-id", qq.get("AppId"));
        assertEquals("qq-secret", qq.get("AppSecret"));
        assertTrue(qq.containsKey("RedirectUrl"));
        HashMap<String, Object> twitter = ShareSDK.getPlatformDevInfo("Twitter");
        assertEquals("tw-key", twitter.get("ConsumerKey"));
        assertTrue(twitter.containsKey("ConsumerSecret"));
        assertEquals("https://cb", twitter.get("CallbackUrl"));
        // QQ stays visible in the dialog while Douban is hidden.
        assertFalse(OnekeyShare.lastShown.hiddenPlatforms.contains("QQ"));
        assertTrue(OnekeyShare.lastShown.hiddenPlatforms.contains("Douban"));

        replies.clear();
        // Login registers SinaWeibo's credentials under AppKey, AppSecret and RedirectUrl.
        call("login", "{name:'sinaWb'}");
        HashMap<String, Object> weibo = ShareSDK.getPlatformDevInfo("SinaWeibo");
        assertTrue(weibo.containsKey("AppKey"));
        assertTrue(weibo.containsKey("AppSecret"));
        assertTrue(weibo.containsKey("RedirectUrl"));
    }

    @Test
    public void theFirstImageIsKeptAsUrlOrFileElseResolved() throws Exception {
        // The file has to exist so that its absolute path is kept as imagePath.
        File existing = new File(context.getFilesDir(), "shot.png");
        existing.createNewFile();
        call("share", "{imgPaths:['" + existing.getAbsolutePath() + "']}");
        assertEquals(existing.getAbsolutePath(), OnekeyShare.lastShown.get("imagePath"));

        call("share", "{imgPaths:['fs://pics/a.png','https://img/2.png']}");
        assertEquals(new File(context.getFilesDir(), "pics/a.png").getAbsolutePath(),
                OnekeyShare.lastShown.get("imagePath"));
        assertNull(OnekeyShare.lastShown.get("imageUrl"));
    }

    @Test
    public void shareToTypeIsTheLastPresentOfTextImageUrl() throws Exception {
        // The one QQ Platform keeps the params of its latest share, so each call below overwrites
        // the last.
        call("shareTo", "{target:'qq',text:'Body'}");
        Platform qq = ShareSDK.getPlatform("QQ");
        // Text alone gives SHARE_TEXT, 1; adding an image gives SHARE_IMAGE, 2, and adding a url
        // gives SHARE_WEBPAGE, 4.
        assertEquals(Platform.SHARE_TEXT, qq.getShared().get("shareType"));
        call("shareTo", "{target:'qq',text:'Body',imgPaths:['https://img/1.png']}");
        assertEquals(Platform.SHARE_IMAGE, qq.getShared().get("shareType"));
        assertEquals("https://img/1.png", qq.getShared().get("imageUrl"));
        call("shareTo", "{target:'qq',text:'Body',imgPaths:['https://img/1.png'],url:'https://u'}");
        assertEquals(Platform.SHARE_WEBPAGE, qq.getShared().get("shareType"));
    }
}
