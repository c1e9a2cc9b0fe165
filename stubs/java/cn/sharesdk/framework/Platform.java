// Stand-in for a ShareSDK platform session (a share and sign-in service, not served by any
// registry): no network; a share always completes. showUser answers the account in the PlatformDb;
// with none, it signs in a stand-in account (a fresh UUID token) when the app registered a key for
// this platform, as the platform does once the user agrees, and else fails.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.UUID;

public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;
    public static final int ACTION_USER_INFOR = 8;

    /** What one share sends, kept by name. */
    public static class ShareParams extends HashMap<String, Object> {
        public void setTitle(String title) {
            put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            put("text", text);
        }

        public void setImagePath(String imagePath) {
            put("imagePath", imagePath);
        }

        public void setImageUrl(String imageUrl) {
            put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            put("url", url);
        }

        public void setShareType(int shareType) {
            put("shareType", shareType);
        }
    }

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private ShareParams shared;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void SSOSetting(boolean disabled) {
    }

    public void removeAccount() {
        db.clear();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** The params of the last share. */
    public ShareParams getShared() {
        return shared;
    }

    public void share(ShareParams params) {
        shared = params;
        listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
    }

    public void showUser(String account) {
        if (db.getToken().length() == 0 && hasKey()) {
            db.put("token", UUID.randomUUID().toString());
            db.put("userID", name + "-user");
            db.put("nickname", name + " user");
        }
        if (db.getToken().length() == 0) {
            listener.onError(this, ACTION_USER_INFOR, new Throwable(name + " is not authorised"));
            return;
        }
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("id", db.getUserId());
        user.put("nickname", db.getUserName());
        listener.onComplete(this, ACTION_USER_INFOR, user);
    }

    private boolean hasKey() {
        HashMap<String, Object> info = ShareSDK.getPlatformDevInfo(name);
        for (String key : new String[]{"AppKey", "AppId", "ConsumerKey"}) {
            Object value = info == null ? null : info.get(key);
            if (value != null && value.toString().length() > 0) {
                return true;
            }
        }
        return false;
    }
}
