// Stand-in for the APICloud engine's call context (the host program, not served by any registry):
// the call's JSON parameters, and every reply handed to the listener that made the call.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {
    /** Receives each reply: ret is a JSONObject, a JSON text or null; err is null on success. */
    public interface Listener {
        void onReply(Object ret, JSONObject err);
    }

    private final JSONObject params;
    private final Context context;
    private final Listener listener;

    public UZModuleContext(JSONObject params, Context context, Listener listener) {
        this.params = params;
        this.context = context;
        this.listener = listener;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public boolean isNull(String name) {
        return params.isNull(name);
    }

    public Context getContext() {
        return context;
    }

    /**
     * delete is ignored, so later replies still arrive; APICloud drops the callback once delete is
     * true.
     */
    public void success(JSONObject ret, boolean delete) {
        listener.onReply(ret, null);
    }

    public void success(String json, boolean isJson, boolean delete) {
        listener.onReply(json, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        listener.onReply(ret, err);
    }
}
