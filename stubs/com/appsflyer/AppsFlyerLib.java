// Stand-in for the AppsFlyer SDK (not the real one): an AppsFlyer id made once per install and
// kept in SharedPreferences; start and logEvent are logged with android.util.Log under the tag
// "AppsFlyer" ("start <uid>", "logEvent <name> <values>").
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void start(Context context) {
        // Only logs; the real SDK starts a session and reports it.
        Log.i("AppsFlyer", "start " + getAppsFlyerUID(context));
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        // Only logs; the real SDK sends the event.
        Log.i("AppsFlyer", "logEvent " + eventName + " " + values);
    }
}
