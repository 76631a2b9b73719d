// Stand-in for Firebase Analytics (not the real SDK): logs each event with android.util.Log
// under the tag "FirebaseAnalytics" as "logEvent <name> <params>".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Nothing is sent; Firebase Analytics uploads logged events.
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }
}
