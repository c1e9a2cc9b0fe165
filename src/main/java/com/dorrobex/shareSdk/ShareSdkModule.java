/*
 * Connects script calls to ShareSDK for three actions: opening a share panel, sharing straight to
 * one platform, and logging in through a platform. Each entry point reads the ShareSDK key from
 * the "mobShare" feature config and initializes the SDK with it. It then registers platform
 * credentials read from secure values named "mobShare_<key>_apiKey", "_apiSecret" and
 * "_registUrl", where <key> is a script-side name translated through platformMap. The isUse*
 * helpers choose which credential field names each platform gets, and the callback helpers turn
 * SDK outcomes into JSON results for the calling script context.
 */
package com.dorrobex.shareSdk;

import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.douban.Douban;
import cn.sharesdk.evernote.Evernote;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.flickr.Flickr;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.kaixin.KaiXin;
import cn.sharesdk.kakao.story.KakaoStory;
import cn.sharesdk.kakao.talk.KakaoTalk;
import cn.sharesdk.line.Line;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.pinterest.Pinterest;
import cn.sharesdk.pocket.Pocket;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.tumblr.Tumblr;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;
import cn.sharesdk.youdao.YouDao;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareSdkModule extends UZModule {
	/**
	 * Sent as err.code by the three-argument callback: 0 when the SDK reports an error, 1 when the
	 * user cancels.
	 */
	private static final int SHARE_FAILED = 0;
	private static final int USER_CANCEL = 1;
	/**
	 * Maps script-side platform names to ShareSDK platform names; config iterates its keys. Both
	 * "wxSession" and "weChat" map to Wechat.NAME, so that one platform is handled once for each
	 * key.
	 */
	public static HashMap<String, String> platformMap = new HashMap<String, String>();
	private static ArrayList<String> supportMultiImagePlatformList = new ArrayList<String>();

	static {
		platformMap.put("douBan", Douban.NAME);
		platformMap.put("flickr", Flickr.NAME);
		platformMap.put("kaiXin", KaiXin.NAME);
		platformMap.put("facebook", Facebook.NAME);
		platformMap.put("yinXiang", Evernote.NAME);
		platformMap.put("googlePlus", GooglePlus.NAME);
		platformMap.put("instagram", Instagram.NAME);
		platformMap.put("kaKaoStory", KakaoStory.NAME);
		platformMap.put("kaKaoTalk", KakaoTalk.NAME);
		platformMap.put("line", Line.NAME);
		platformMap.put("linkedIn", LinkedIn.NAME);
		platformMap.put("mail", Email.NAME);
		platformMap.put("pinterest", Pinterest.NAME);
		platformMap.put("pocket", Pocket.NAME);
		platformMap.put("qq", QQ.NAME);
		platformMap.put("qZone", QZone.NAME);
		platformMap.put("renRen", Renren.NAME);
		platformMap.put("sinaWb", SinaWeibo.NAME);
		platformMap.put("sms", ShortMessage.NAME);
		platformMap.put("tencentWb", TencentWeibo.NAME);
		platformMap.put("tumblr", Tumblr.NAME);
		platformMap.put("twitter", Twitter.NAME);
		platformMap.put("wxTimeline", WechatMoments.NAME);
		platformMap.put("wxSession", Wechat.NAME);
		platformMap.put("wxFav", WechatFavorite.NAME);
		platformMap.put("whatsApp", WhatsApp.NAME);
		platformMap.put("youDaoNote", YouDao.NAME);
		platformMap.put("weChat", Wechat.NAME);

		supportMultiImagePlatformList.add(TencentWeibo.NAME);
		supportMultiImagePlatformList.add(Twitter.NAME);
	}

	public ShareSdkModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * With no ShareSDK key it replies through the success path with status false and no error
	 * code. Otherwise it fills a OnekeyShare panel, setting only the fields that are present and
	 * non-empty.
	 */
	public void jsmethod_share(final UZModuleContext uzContext) {
		String shareSDKApiKey = getFeatureValue("mobShare", "android_api_key");
		if (TextUtils.isEmpty(shareSDKApiKey)) {
                    callback(uzContext, false);
		} else {
			ShareSDK.initSDK(mContext, shareSDKApiKey);
			OnekeyShare oks = new OnekeyShare();
			config(oks);
			if (!uzContext.isNull("title")
					&& !TextUtils.isEmpty(uzContext.optString("title"))) {
				oks.setTitle(uzContext.optString("title"));
			}

			if (!uzContext.isNull("titleUrl")
					&& !TextUtils.isEmpty(uzContext.optString("titleUrl"))) {
				oks.setTitleUrl(uzContext.optString("titleUrl"));
			}
			if (!uzContext.isNull("text")
					&& !TextUtils.isEmpty(uzContext.optString("text"))) {
				oks.setText(uzContext.optString("text"));
			}
			
			// optJSONArray yields null when "imgPaths" is absent or not an array, so a single
			// string value is ignored.
			JSONArray imageArray = uzContext.optJSONArray("imgPaths");
			if (!uzContext.isNull("imgPaths") && imageArray != null) {
				String[] paths = new String[imageArray.length()];
				for (int i = 0; i < imageArray.length(); i++) {
					String curPath = imageArray.optString(i);
					if (curPath.startsWith("http")) {
						paths[i] = curPath;
					} else if (new File(curPath).exists()) {
						paths[i] = curPath;
					} else {
						paths[i] = makeRealPath(curPath);
					}
				}
				// An empty array gives a zero-length paths, so no image is set.
				if (paths.length > 0) {
					// The resolved first path picks the setter: a URL goes to setImageUrl,
					// anything else to setImagePath.
					if (paths[0].startsWith("http")) {
						oks.setImageUrl(paths[0]);
					} else {
						oks.setImagePath(paths[0]);
					}
				}
			}
			if (!uzContext.isNull("url")
					&& !TextUtils.isEmpty(uzContext.optString("url"))) {
				oks.setUrl(uzContext.optString("url"));
			}
			// Success answers status true through success(); error and cancel answer through
			// error() with SHARE_FAILED or USER_CANCEL as err.code.
			oks.setCallback(new PlatformActionListener() {
				public void onError(Platform platform, int action, Throwable t) {
				callback(uzContext, false, SHARE_FAILED);
                                Log.i("shareLog", String.valueOf(t.getMessage()));
				}

				public void onComplete(Platform platform, int action,
						HashMap<String, Object> result) {
					callback(uzContext, true);
				}

				public void onCancel(Platform platform, int action) {
					callback(uzContext, false, USER_CANCEL);
				}
			});
			// The panel is shown only after every field and the listener are set.
			oks.show(mContext);
		}
	}

	/**
	 * Runs in silent mode and goes through every platformMap key. A key with a non-empty secure
	 * apiKey gets its credentials registered and is enabled for client-app sharing; a key without
	 * one is hidden from the panel. Examples: "twitter" gets ConsumerKey, ConsumerSecret and
	 * CallbackUrl; "qq" gets AppId, AppSecret and RedirectUrl; "sinaWb" gets AppKey, AppSecret and
	 * RedirectUrl.
	 */
	public void config(OnekeyShare oks) {
		oks.setSilent(true);
		for (String key : platformMap.keySet()) {
			String apiKey = "mobShare_" + key + "_apiKey";
			String apiSecret = "mobShare_" + key + "_apiSecret";
			String redirectUrl = "mobShare_" + key + "_registUrl";
			// The apiKey value decides whether a platform is shown; the secret and redirect values
			// are read without any emptiness check.
			if (!TextUtils.isEmpty(getSecureValue(apiKey))) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				if (isUseConsumerKey(key)) {
					hashMap.put("ConsumerKey", getSecureValue(apiKey));
				} else if (isUseAppId(key)) {
					hashMap.put("AppId", getSecureValue(apiKey));
				} else {
					hashMap.put("AppKey", getSecureValue(apiKey));
				}

				if (isUseConsumerSecret(key)) {
					hashMap.put("ConsumerSecret", getSecureValue(apiSecret));
				} else {
					hashMap.put("AppSecret", getSecureValue(apiSecret));
				}

				if (isUseCallbackUrl(key)) {
					hashMap.put("CallbackUrl", getSecureValue(redirectUrl));
				} else {
					hashMap.put("RedirectUrl", getSecureValue(redirectUrl));
				}
				hashMap.put("Enable", "true");
				hashMap.put("ShareByAppClient", "true");
				ShareSDK.setPlatformDevInfo(platformMap.get(key), hashMap);
			} else {
				oks.addHiddenPlatform(platformMap.get(key));
			}
		}
	}

	/**
	 * Shares straight to the platform named by "target" without a panel. Unlike config, it
	 * registers credentials even when the secure values are empty.
	 */
	public void jsmethod_shareTo(final UZModuleContext uzContext) {
		String shareSDKApiKey = getFeatureValue("mobShare", "android_api_key");
		if (TextUtils.isEmpty(shareSDKApiKey)) {
                    callback(uzContext, false);
		} else {
			ShareSDK.initSDK(mContext, shareSDKApiKey);
			String target = uzContext.optString("target");
			String apiKey = "mobShare_" + target + "_apiKey";
			String apiSecret = "mobShare_" + target + "_apiSecret";
			String redirectUrl = "mobShare_" + target + "_registUrl";
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (isUseConsumerKey(target)) {
				map.put("ConsumerKey", getSecureValue(apiKey));
			} else if (isUseAppId(target)) {
				map.put("AppId", getSecureValue(apiKey));
			} else {
				map.put("AppKey", getSecureValue(apiKey));
			}

			if (isUseConsumerSecret(target)) {
				map.put("ConsumerSecret", getSecureValue(apiSecret));
			} else {
				map.put("AppSecret", getSecureValue(apiSecret));
			}
			if (isUseCallbackUrl(target)) {
				map.put("CallbackUrl", getSecureValue(redirectUrl));
			} else {
				map.put("RedirectUrl", getSecureValue(redirectUrl));
			}
			map.put("Enable", "true");
			map.put("ShareByAppClient", "true");
			ShareSDK.setPlatformDevInfo(platformMap.get(target), map);
			Platform.ShareParams sp = new Platform.ShareParams();
			if (!uzContext.isNull("title")
					&& !TextUtils.isEmpty(uzContext.optString("title"))) {
				sp.setTitle(uzContext.optString("title"));
			}
			if (!uzContext.isNull("titleUrl")
					&& !TextUtils.isEmpty(uzContext.optString("titleUrl"))) {
				sp.setTitleUrl(uzContext.optString("titleUrl"));
			}
			if (!uzContext.isNull("text")
					&& !TextUtils.isEmpty(uzContext.optString("text"))) {
				// The share type is overwritten step by step: text, then image if any path exists,
				// then webpage if a url is given. With text, imgPaths and url all present, the
				// type ends as SHARE_WEBPAGE.
				sp.setShareType(Platform.SHARE_TEXT);
				sp.setText(uzContext.optString("text"));
			}
			JSONArray imageArray = uzContext.optJSONArray("imgPaths");
			if (!uzContext.isNull("imgPaths") && imageArray != null) {
				String[] paths = new String[imageArray.length()];
				for (int i = 0; i < imageArray.length(); i++) {
					String curPath = imageArray.optString(i);
					if (curPath.startsWith("http")) {
						paths[i] = curPath;
					} else if (new File(curPath).exists()) {
						paths[i] = curPath;
					} else {
						paths[i] = makeRealPath(curPath);
					}
				}
				if (paths.length > 0) {
					sp.setShareType(Platform.SHARE_IMAGE);
					if (paths[0].startsWith("http")) {
						sp.setImageUrl(paths[0]);
					} else {
						sp.setImagePath(paths[0]);
					}
				}
			}
			if (!uzContext.isNull("url")
					&& !TextUtils.isEmpty(uzContext.optString("url"))) {
				sp.setUrl(uzContext.optString("url"));
				sp.setShareType(Platform.SHARE_WEBPAGE);
			}
			// An unknown target has no platformMap entry, so the name passed here is null; a null
			// Platform is reported as status false through the success path.
			Platform platform = ShareSDK.getPlatform(mContext,
					platformMap.get(target));
			if (platform == null) {
				callback(uzContext, false);
				return;
			}
			// Turns off single sign-on and drops the stored account before sharing.
			platform.SSOSetting(false);
			platform.removeAccount();
			platform.setPlatformActionListener(new PlatformActionListener() {
				public void onError(Platform platform, int action, Throwable t) {
				callback(uzContext, false, SHARE_FAILED);
					Log.i("shareLog", "callback " + t.getMessage());
				}

				public void onComplete(Platform platform, int action,
						HashMap<String, Object> result) {
					callback(uzContext, true);
				}

				public void onCancel(Platform platform, int action) {
					callback(uzContext, false, USER_CANCEL);
				}
			});
			// The result arrives asynchronously through the listener set just above, with the same
			// status and code scheme as jsmethod_share.
			platform.share(sp);
		}
	}

	/**
	 * Reads the platform name from "name" rather than "target". It registers credentials the same
	 * way shareTo does, then hands off to auth with the mapped ShareSDK name.
	 */
	public void jsmethod_login(final UZModuleContext uzContext) {
		String shareSDKApiKey = getFeatureValue("mobShare", "android_api_key");
		if (TextUtils.isEmpty(shareSDKApiKey)) {
                    callback(uzContext, false);
		} else {
			ShareSDK.initSDK(mContext, shareSDKApiKey);
			String target = uzContext.optString("name");
			String apiKey = "mobShare_" + target + "_apiKey";
			String apiSecret = "mobShare_" + target + "_apiSecret";
			String redirectUrl = "mobShare_" + target + "_registUrl";
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (isUseConsumerKey(target)) {
				map.put("ConsumerKey", getSecureValue(apiKey));
			} else if (isUseAppId(target)) {
				map.put("AppId", getSecureValue(apiKey));
			} else {
				map.put("AppKey", getSecureValue(apiKey));
			}

			if (isUseConsumerSecret(target)) {
				map.put("ConsumerSecret", getSecureValue(apiSecret));
			} else {
				map.put("AppSecret", getSecureValue(apiSecret));
			}
			if (isUseCallbackUrl(target)) {
				map.put("CallbackUrl", getSecureValue(redirectUrl));
			} else {
				map.put("RedirectUrl", getSecureValue(redirectUrl));
			}
			map.put("Enable", "true");
			map.put("ShareByAppClient", "true");
			ShareSDK.setPlatformDevInfo(platformMap.get(target), map);
			auth(uzContext, platformMap.get(target));
		}
	}

	/**
	 * Looks the platform up by name, attaches a listener, then calls showUser(null). On completion
	 * the listener reads the token, user id, name and icon from the platform's stored data.
	 */
	public void auth(final UZModuleContext uzContext, String platform) {
	final Platform plat = ShareSDK.getPlatform(platform);
		if (plat == null) {
			callback(uzContext, false);
			return;
		}
		plat.setPlatformActionListener(new PlatformActionListener() {
			public void onError(Platform platform, int action, Throwable t) {
				t.printStackTrace();
				// The SDK's action value is passed on as the error code, next to the throwable's
				// message.
				authFailedCallback(uzContext, action, t.getMessage());
			}

			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {
				// The exported string is discarded.
				platform.getDb().exportData();
				String accessToken = plat.getDb().getToken();
				String openId = plat.getDb().getUserId();
				String nickname = plat.getDb().getUserName();
				String userIcon = plat.getDb().getUserIcon();
				authSuccessCallback(uzContext, openId, userIcon, nickname,
						accessToken);
			}

			public void onCancel(Platform platform, int action) {
				// Cancellation uses the same error shape as a failure, with the action as code and
				// a fixed message.
				authFailedCallback(uzContext, action, "user canceled");
			}
		});
		plat.showUser(null);
	}

	/**
	 * Reports login data as uid, icon, nickname and token along with status true. If building the
	 * JSON throws, the exception is printed and no result is sent.
	 */
	public void authSuccessCallback(UZModuleContext uzContext, String userId,
			String icon, String nickName, String token) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
			ret.put("uid", userId);
			ret.put("icon", icon);
			ret.put("nickname", nickName);
			ret.put("token", token);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The error result is sent even if filling the JSON fails, so the script always receives a
	 * reply, possibly with missing fields.
	 */
	public void authFailedCallback(UZModuleContext uzContext, int errCode, String errMsg) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", false);
			err.put("code", errCode);
			err.put("msg", errMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.error(ret, err, false);
	}

	/**
	 * Always replies through error(), whatever status is given. Both of its callers pass false.
	 */
	public void callback(UZModuleContext uzContext, boolean status, int code) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", status);
			err.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.error(ret, err, false);
	}
	
	/**
	 * Always replies through success(), even when status is false. A script therefore sees
	 * missing-key and unknown-platform failures as a success reply with status false and no err
	 * object.
	 */
	public void callback(UZModuleContext uzContext, boolean status) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.success(ret, false);
	}

	/**
	 * The list is rebuilt on each call. A match makes the key credential "AppId", unless
	 * isUseConsumerKey already matched, since that check runs first at every call site.
	 */
	public boolean isUseAppId(String platform) {
		ArrayList<String> useAppIdList = new ArrayList<String>();
		useAppIdList.add("qZone");
		useAppIdList.add("wxTimeline");
		useAppIdList.add("wxSession");
		useAppIdList.add("wxFav");
		useAppIdList.add("qq");
		useAppIdList.add("weChat");
		useAppIdList.add("renRen");
		useAppIdList.add("Alipay");
		return useAppIdList.contains(platform);
	}

	/**
	 * Matching names get "ConsumerKey" instead of "AppId" or "AppKey".
	 */
	public boolean isUseConsumerKey(String platform) {
		ArrayList<String> useConsumerKeyList = new ArrayList<String>();
		useConsumerKeyList.add("facebook");
		useConsumerKeyList.add("twitter");
		return useConsumerKeyList.contains(platform);
	}

	/**
	 * Lists the same two names as isUseConsumerKey, so ConsumerKey always goes with
	 * ConsumerSecret. Every other platform gets "AppSecret".
	 */
	public boolean isUseConsumerSecret(String platform) {
		ArrayList<String> useConsumerSecretList = new ArrayList<String>();
		useConsumerSecretList.add("facebook");
		useConsumerSecretList.add("twitter");
		return useConsumerSecretList.contains(platform);
	}

	/**
	 * Only "twitter" gets "CallbackUrl"; every other name stores the registUrl value under
	 * "RedirectUrl".
	 */
	public boolean isUseCallbackUrl(String platform) {
		ArrayList<String> useCallbackUrlList = new ArrayList<String>();
		useCallbackUrlList.add("twitter");
		return useCallbackUrlList.contains(platform);
	}
}
