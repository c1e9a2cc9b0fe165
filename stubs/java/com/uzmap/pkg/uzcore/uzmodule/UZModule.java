// Stand-in for the APICloud engine's module base class (the host program, not served by any
// registry): the app's settings are the Java system properties here.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
    protected Context mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getContext();
    }

    /** The value of a feature's parameter, e.g. -DmobShare.android_api_key=... */
    public String getFeatureValue(String feature, String param) {
        return System.getProperty(feature + "." + param);
    }

    /** A secured setting of the app, e.g. -DmobShare_qq_apiKey=... */
    public String getSecureValue(String name) {
        return System.getProperty(name);
    }

    /** "fs://a/b.png" or "a/b.png" becomes an absolute path under the app's files folder. */
    public String makeRealPath(String path) {
        int scheme = path.indexOf("://");
        if (scheme < 0 && new File(path).isAbsolute()) {
            return path;
        }
        String rest = scheme < 0 ? path : path.substring(scheme + 3);
        return new File(mContext.getFilesDir(), rest).getAbsolutePath();
    }
}
