// Stand-in for ShareSDK's per-platform account store (a share and sign-in service, not served by
// any registry): empty until an account is put in it.
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.HashMap;

public class PlatformDb {
    private final HashMap<String, String> account = new HashMap<String, String>();

    public synchronized void put(String key, String value) {
        account.put(key, value);
    }

    synchronized void clear() {
        account.clear();
    }

    public synchronized String exportData() {
        return new JSONObject(account).toString();
    }

    private synchronized String get(String key) {
        String value = account.get(key);
        return value == null ? "" : value;
    }

    public String getToken() {
        return get("token");
    }

    public String getUserId() {
        return get("userID");
    }

    public String getUserName() {
        return get("nickname");
    }

    public String getUserIcon() {
        return get("icon");
    }
}
