/*
 * Host activity for the SDK. onCreate initializes the SDK and starts a login whose listener writes
 * a readable outcome into loginResult. The resume, activity-result and destroy callbacks are then
 * handed on to that same SDK instance, with sdkInitialize running before any getInstance call.
 */
package com.zalbezo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.listener.OnLoginListener;

/**
 * A game's part, and no more: start the SDK, forward the lifecycle and results, and log in.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Null until the login listener fires; ExampleRun polls it to know that login has finished and
     * to print the outcome.
     */
    String loginResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EyouSDK.sdkInitialize(this);
        EyouSDK.getInstance().login(this, new OnLoginListener() {
            @Override
            public void onLoginSuccessful(String uid) {
                loginResult = "logged in, uid " + uid;
            }

            @Override
            public void onLoginFailed(String code) {
                loginResult = "login failed, code " + code;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EyouSDK.getInstance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EyouSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The SDK is told before super.onDestroy, while the activity is still whole.
        EyouSDK.getInstance().onDestroy();
        super.onDestroy();
    }
}
