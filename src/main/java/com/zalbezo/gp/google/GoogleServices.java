/*
 * Connects the app to Google Play services and Firebase. initialize starts Firebase, then sets up
 * Remote Config and reads the advertising id in the background. Remote Config decides, through
 * three boolean flags, which purchase events go to Firebase Analytics once a fetch finishes.
 * Sign-in takes two calls: signIn stores the caller's callback and opens the Google sign-in screen
 * under request code 9001. The host activity must then pass its onActivityResult through to this
 * class, so that the stored callback receives the id and email or a failure.
 */
package com.zalbezo.gp.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class GoogleServices {
    private static GoogleServices instance;
    /**
     * Set by signIn and read later by onActivityResult. A second signIn before the result arrives
     * replaces it, so only the latest caller is told.
     */
    private SignInCallback callback;
    GoogleSignInClient signInClient;

    public GoogleServices() {
    }

    public static GoogleServices getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null outside
            // it from each building an instance.
            synchronized (GoogleServices.class) {
                if (instance == null) {
                    instance = new GoogleServices();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        FirebaseApp.initializeApp(context);
        // The context must really be an Activity. For any other context the cast throws
        // ClassCastException, and the advertising id fetch below never starts.
        setupRemoteConfig((Activity) context);
        fetchAdvertisingId(context);
    }

    public void setupRemoteConfig(Activity activity) {
        // Keys come from the zalbezo_id string resource. For example, id "123" gives
        // "purchase_3d_123_android". The same string is later used as the analytics event name.
        String zalbeZoId = activity.getResources().getString(
                MResource.getIdByName(activity, "string", "zalbezo_id"));
        final String remoteKey3D = "purchase_3d_" + zalbeZoId + "_android";
        final String remoteKey7D = "purchase_7d_" + zalbeZoId + "_android";
        final String remoteKey15D = "purchase_15d_" + zalbeZoId + "_android";
        FirebaseRemoteConfig remoteConfig;
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // A fetch within 3600 seconds of the last one is answered from the cache instead of the
        // network.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(settings);
        // These defaults answer getBoolean for any key the server has not sent.
        remoteConfig.setDefaultsAsync(MResource.getIdByName(activity, "xml", "remote_config_defaults"));
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            LogUtil.d("Config params Successful ");
                        } else {
                            LogUtil.d("Config params failed ");
                        }
                        // The flags are read even after a failed fetch, and then come from the
                        // values already active or from the defaults. Each true flag logs one
                        // event, named by its key, with an empty bundle, and all three can fire.
                        if (remoteConfig.getBoolean(remoteKey3D)) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent(remoteKey3D, bundle);
                            LogUtil.d("Config params  " + remoteKey3D);
                        }
                        if (remoteConfig.getBoolean(remoteKey7D)) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent(remoteKey7D, bundle);
                            LogUtil.d("Config params  " + remoteKey7D);
                        }
                        if (remoteConfig.getBoolean(remoteKey15D)) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent(remoteKey15D, bundle);
                            LogUtil.d("Config params  " + remoteKey15D);
                        }
                    }
                });
    }


    //获取google广告id
    public void fetchAdvertisingId(final Context context) {
        // AdvertisingIdClient blocks and must not run on the main thread, so the lookup runs on a
        // new thread. Its result goes only to preferences under advertId.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If Play services is missing or the lookup fails, adInfo stays null and the
                // stored id is left as it was.
                if (adInfo != null) {
                    try {
                        String id = adInfo.getId();
                        PrefsUtil.putString(context.getApplicationContext(), "advertId",
                                "" + id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    public void signIn(Activity activity, SignInCallback callback) {
        this.callback = callback;
        // Adds the account id and email to the games sign-in defaults. These two values are what
        // the callback later receives.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestId().requestEmail().build();
        signInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = signInClient.getSignInIntent();
        // Request code 9001 must match the check in onActivityResult.
        activity.startActivityForResult(signInIntent, 9001);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward every result here.
        if (requestCode == 9001) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if (callback != null) {
                        callback.onSignInSuccess(acct.getId(), acct.getEmail());
                    }
                } else {
                    if (callback != null) {
                        // A failure always carries this fixed text, never a reason from the
                        // result.
                        callback.onSignInFailure("faile");
                    }
                }
            } catch (Exception e) {
                // An exception while reading the result reaches neither callback method.
                e.printStackTrace();
            }
        }
    }

    // 定义一个接口来返回登录结果
    public interface SignInCallback {
        void onSignInFailure(String errorMsg);

        /**
         * Receives the Google account id and email from a successful sign-in.
         */
        void onSignInSuccess(String googleId, String email);
    }
}
