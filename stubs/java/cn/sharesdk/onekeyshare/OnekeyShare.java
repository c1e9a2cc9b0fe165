// Stand-in for ShareSDK's one-key share dialog (a share and sign-in service, not served by any
// registry): there is no dialog; show() completes at once and is kept as the last one shown.
// It takes the same fields as a share.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.HashMap;

public class OnekeyShare extends Platform.ShareParams {
    public static OnekeyShare lastShown;
    public final ArrayList<String> hiddenPlatforms = new ArrayList<String>();
    private PlatformActionListener callback;

    public void setSilent(boolean silent) {
        put("silent", silent);
    }

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        lastShown = this;
        callback.onComplete(null, Platform.ACTION_SHARE, new HashMap<String, Object>());
    }
}
