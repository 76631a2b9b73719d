/*
 * A lazily created singleton. Its track methods fill a map of named values and send it with an
 * event name to AppsFlyer through logEvent; only trackRecharge builds a Bundle for Firebase
 * instead. init is static and starts AppsFlyer for the activity, separately from getInstance.
 */
package com.zalbezo.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's analytics events: the general recharge event goes to Firebase, the others to AppsFlyer.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    public static void init(Activity activity) {
        AppsFlyerLib.getInstance().start(activity);
    }

    public void trackPushOpen(Activity activity) {
        // Sent with an empty value map, so only the event name is recorded.
        logEvent(activity, "push_open", new HashMap<String, Object>());
    }

    public void trackPayStart(Activity activity, String amount) {
        Map<String, Object> values = new HashMap<>();
        // The amount goes in as the string given, without parsing, under AppsFlyer's predefined
        // af_price key.
        values.put("af_price", amount);
        logEvent(activity, "af_initiated_checkout", values);
    }

    /**
     * A game's own event: its name and up to four values.
     */
    public void track(Context context, String event, String value1, String value2, String value3, String value4) {
        Map<String, Object> values = new HashMap<>();
        // Values go in as given, nulls included, and the event name comes straight from the game.
        values.put("value1", value1);
        values.put("value2", value2);
        values.put("value3", value3);
        values.put("value4", value4);
        logEvent(context, event, values);
    }

    public void trackAfRecharge(Activity activity, String amount) {
        Map<String, Object> values = new HashMap<>();
        // af_revenue is the AppsFlyer key that makes the af_purchase amount count as revenue.
        values.put("af_revenue", amount);
        logEvent(activity, "af_purchase", values);
    }

    public void trackRecharge(Context context, String amount) {
        Bundle bundle = new Bundle();
        // The amount goes under "value" as a string. FirebaseAnalytics.getInstance accepts any
        // Context, so no Activity is needed here.
        bundle.putString("value", amount);
        FirebaseAnalytics.getInstance(context).logEvent("recharge", bundle);
    }

    public void trackEvent(Activity activity, String event) {
        logEvent(activity, event, new HashMap<String, Object>());
    }

    public void trackLogin(Activity activity, String uid, String loginType) {
        Map<String, Object> values = new HashMap<>();
        // af_customer_user_id ties the event to the given uid.
        values.put("af_customer_user_id", uid);
        values.put("login_type", loginType);
        logEvent(activity, "af_login", values);
    }

    public void trackRegistration(Activity activity, String uid, String method) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_customer_user_id", uid);
        values.put("af_registration_method", method);
        logEvent(activity, "af_complete_registration", values);
    }

    private void logEvent(Context context, String event, Map<String, Object> values) {
        // Every event except trackRecharge goes through this one call to AppsFlyer.
        AppsFlyerLib.getInstance().logEvent(context, event, values);
    }
}
