/*
 * Tests SDK start-up and shutdown against the local server: the upgrade request and the switches
 * it stores, finding a working server URL, opening a store page from a push tap, and restarting
 * after onDestroy. The server URLs come from the preferences that SdkTestBase sets.
 * setUpFreshStart drops the SDK and its base URL, so a second initialize in the same test searches
 * for a server again.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.content.Intent;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.facebook.FacebookManager;
import com.zalbezo.gp.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting the SDK (server, upgrade switches, services, push tap) and shutting it down.
 */
public class SdkStartTest extends SdkTestBase {

    @Test
    public void startFindsServerStoresSwitchesAndStartsServices() {
        // The checks read the stored switches with "0" as the default, so a "1" can only come from
        // this reply.
        reply("/v2/game/upgrade.php", "{\"Status\":\"0\",\"isShowFloat\":\"0\",\"isShowContact\":\"1\","
                + "\"isShowCafe\":\"1\",\"isShowBBS\":\"0\",\"isShowNavBBS\":\"1\"}");
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);

        Map<String, String> upgrade = awaitForm("/v2/game/upgrade.php");
        assertEquals("1001", upgrade.get("gameid"));
        assertEquals(activity.getPackageName(), upgrade.get("currentbuildid"));
        // Waits for one switch as the sign that the reply was handled, then reads the others.
        idleUntil(() -> "1".equals(PrefsUtil.get(activity, "isShowNavBBS", "0")));
        assertEquals("1", PrefsUtil.get(activity, "isShowContact", "0"));
        assertEquals("1", PrefsUtil.get(activity, "isShowCafe", "0"));
        // The base URL is the server root with its trailing slash, as the URL list holds it.
        assertEquals(server.url("/").toString(), AppConfig.getInstance(activity).getBaseUrl());
        assertTrue(GooglePayManager.getInstance().billingClient.isReady());
        assertNotNull(FacebookManager.callbackManager);
        // remote config answers from its defaults, and a purchase flag that is on is reported
        idleUntil(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("purchase_3d_1001_android")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().noneMatch(log -> log.msg.contains("purchase_7d")));
        assertSame(sdk, EyouSDK.getInstance());
        // A second sdkInitialize returns the same instance.
        assertSame(sdk, EyouSDK.sdkInitialize(activity));
    }

    @Test
    public void serverIsFoundThroughTheNextUrlsAndThenTheBackupService() {
        // Only a request whose path is exactly /dead/ gets the 500; other paths under it still get
        // the default "{}".
        replies.put("/dead/", new MockResponse().setResponseCode(500));
        PrefsUtil.put(activity, "urllist0", server.url("/dead/").toString());
        EyouSDK.sdkInitialize(activity);
        awaitForm("/v2/game/upgrade.php");
        assertEquals(server.url("/").toString(), AppConfig.getInstance(activity).getBaseUrl());

        // Second round: all three stored URLs are dead, so the SDK must ask /v2/burl.php for new
        // ones.
        setUpFreshStart();
        for (int i = 0; i < 3; i++) {
            PrefsUtil.put(activity, "urllist" + i, server.url("/dead/").toString());
        }
        String root = server.url("/").toString();
        // The trailing slash is dropped for the burl reply; the stored URL has it again, as the
        // urllist0 check shows.
        String host = root.substring(0, root.length() - 1);
        reply("/v2/burl.php", "{\"status\":\"1\",\"url1\":\"" + host + "\",\"url2\":\"" + host + "\",\"url3\":\"" + host + "\"}");
        EyouSDK.sdkInitialize(activity);
        // Index 1, because the recorded requests still hold the first round's upgrade request.
        awaitForm("/v2/game/upgrade.php", 1);
        assertEquals(root, AppConfig.getInstance(activity).getBaseUrl());
        // The URL that worked replaces the dead one in urllist0.
        assertEquals(root, PrefsUtil.get(activity, "urllist0", ""));
    }

    @Test
    public void pushTapWithPackageOpensItsStorePageAndFinishes() {
        // The SDK reads eTag and ePackage from the launching intent.
        Intent push = new Intent().putExtra("eTag", "spring").putExtra("ePackage", "com.other.game");
        Activity tapped = Robolectric.buildActivity(Activity.class, push).setup().get();
        EyouSDK.sdkInitialize(tapped);
        // Initializing on that activity opens the market page for ePackage and finishes the
        // activity.
        Intent store = shadowOf(tapped).getNextStartedActivity();
        assertEquals("market://details?id=com.other.game", store.getDataString());
        assertTrue(tapped.isFinishing());
    }

    @Test
    public void onDestroyReleasesBillingAndTheNextGetInstanceStartsAgain() {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        awaitForm("/v2/game/upgrade.php");
        sdk.onDestroy();
        assertFalse(GooglePayManager.getInstance().billingClient.isReady());

        // After onDestroy, getInstance builds a new SDK that runs start-up again: a second upgrade
        // request (index 1) arrives and billing connects again.
        EyouSDK again = EyouSDK.getInstance();
        assertNotSame(sdk, again);
        awaitForm("/v2/game/upgrade.php", 1);
        assertTrue(GooglePayManager.getInstance().billingClient.isReady());
    }

    /**
     * Clears the SDK as a new process would, keeping the server and the game's activity.
     */
    private void setUpFreshStart() {
        // onDestroy drops the instance and the null base URL makes the next start search the URL
        // list again.
        EyouSDK.getInstance().onDestroy();
        AppConfig.getInstance(activity).setBaseUrl(null);
    }
}
