/*
 * Holds the context and the bind map it is given. bind stores that map as one JSON string under
 * the "facebookBindInfo" preference.
 */
package com.zalbezo.gp.utils;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * Keeps what a Facebook account was bound with (token and the app-scoped ids), after the server
 * confirmed the binding.
 */
public class FacebookBinder {
    private final Context context;
    private final Map<String, String> bindInfo;

    public FacebookBinder(Context context, Map<String, String> bindInfo) {
        this.context = context;
        this.bindInfo = bindInfo;
    }

    public void bind() {
        // Nothing is saved until bind runs. The map is read at that moment, so changes made to it
        // before then are included.
        PrefsUtil.putString(context, "facebookBindInfo", new JSONObject(bindInfo).toString());
    }
}
