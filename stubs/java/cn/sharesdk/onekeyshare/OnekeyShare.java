// Stand-in for ShareSDK's one-key share dialog (a share and sign-in service, not served by any
// registry): there is no dialog; show() completes at once and is kept as the last one shown.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.HashMap;

public class OnekeyShare extends HashMap<String, Object> {
    public static OnekeyShare lastShown;
    public final ArrayList<String> hiddenPlatforms = new ArrayList<String>();
    private PlatformActionListener callback;

    public void setSilent(boolean silent) {
        put("silent", silent);
    }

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

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        lastShown = this;
        callback.onComplete(null, 9, new HashMap<String, Object>());
    }
}
