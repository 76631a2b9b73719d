/*
 * Tests SDK calls that need no dialog: screenshot and sharing, the advertising id, event tracking,
 * opening pages and stores, sign-in setup, the server flags for extra payment and local currency,
 * and server calls that report through listeners. Each test initializes the SDK on the base
 * activity. Where a result depends on start-up, the test first waits for the upgrade request, so
 * that start-up has reached the server before the call under test.
 */
package com.zalbezo.gp;

import android.content.Intent;
import android.net.Uri;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.LoginListener;
import com.zalbezo.gp.listener.ResultListener;
import com.zalbezo.gp.listener.UserBindListener;
import com.zalbezo.gp.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screenshot and share, small calls, and server calls with no screen.
 */
public class SmallCallsTest extends SdkTestBase {

    @Test
    public void screenshotWritesPngInAppFilesAndShareImageOpensShareSheet() throws Exception {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        // Returns a file URI string, which URI.create and File turn back into a path.
        String uri = sdk.screenshot(activity);
        File file = new File(URI.create(uri));
        assertEquals(activity.getFilesDir(), file.getParentFile());
        // Only the first four bytes are compared: the PNG signature begins 0x89 'P' 'N' 'G'.
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);

        sdk.shareImage(activity, uri);
        // shareImage starts a chooser, whose EXTRA_INTENT holds the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Other apps get the FileProvider's content URI, granted to read, and read the PNG through it.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI path is files/ plus the file name, because the file lies in getFilesDir.
        assertEquals("content://com.zalbezo.gp.fileprovider/files/" + file.getName(), stream.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows the provider serves the same bytes as the
        // file.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void smallCallsReachTheServices() throws Exception {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        idleUntil(() -> !"".equals(PrefsUtil.get(activity, "advertId", "")));
        // Start-up stores an id; clearing it means the second wait can pass only through
        // getAdvertId.
        PrefsUtil.put(activity, "advertId", "");
        sdk.getAdvertId(activity);
        idleUntil(() -> !"".equals(PrefsUtil.get(activity, "advertId", "")));

        sdk.track(activity, "level_up", "s1", "r1", "10", "x");
        // The event name must appear in the tracker's log tag.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(log -> log.msg.contains("level_up")));

        sdk.openNaverHomeBBs(activity);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        sdk.initGoogleLogin();
        // The field is private, so it is read by reflection to check that initGoogleLogin set it.
        Field client = EyouSDK.class.getDeclaredField("mGoogleSignInClient");
        client.setAccessible(true);
        assertNotNull(client.get(sdk));
    }

    @Test
    public void goGooglePlayOpensTheChannelsStore() {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        sdk.goGooglePlay(activity, "com.some.game");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.some.game", play.getDataString());
        // On the default channel the intent is a market URI bound to the Play Store package.
        assertEquals("com.android.vending", play.getPackage());

        // storeChannel is a public field; changing it switches the scheme, and only the scheme is
        // checked for the other channels.
        AppConfig.getInstance(activity).storeChannel = "onestore";
        sdk.goGooglePlay(activity, "com.some.game");
        assertEquals("onestore", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        AppConfig.getInstance(activity).storeChannel = "samsung";
        sdk.goGooglePlay(activity, "com.some.game");
        assertEquals("samsungapps", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void morePayAndCurrencyAnswerFromTheServersFlags() {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        awaitForm("/v2/game/upgrade.php");
        // With no active-info reply yet, both flags read false.
        assertFalse(sdk.isOpenMorePay(activity));
        assertFalse(sdk.isCurrency(activity));

        // paymentflag "1" turns on extra payment; the listener is null because only the flag is
        // checked.
        reply("/v2/game/active_info.php", "{\"Status\":\"1\",\"show_ques\":\"0\",\"paymentflag\":\"1\"}");
        ServerApi.getInstance().fetchActiveInfo(activity, "1001", "game-key", "s1", "r1", "u1", null);
        idleUntil(() -> sdk.isOpenMorePay(activity));

        // the reply, the "localc" flag it leaves, and whether that is the local currency
        String[][] currencyReplies = {{"{\"Status\":\"1\",\"Code\":\"1\"}", "1", "true"},
                {"{\"Status\":\"1\",\"Code\":\"2\"}", "2", "false"},
                {"{\"Status\":\"0\"}", "1", "true"}, {"{\"Status\":\"1\",\"Code\":\"0\"}", "0", "false"}};
        for (final String[] currency : currencyReplies) {
            reply("/v2/game/local_currency.php", currency[0]);
            ServerApi.getInstance().fetchLocalCurrency(activity, "1001");
            // fetchLocalCurrency takes no listener, so the test waits on the stored flag; the
            // reply is passed as the assertion message.
            idleUntil(() -> currency[1].equals(PrefsUtil.get(activity, "localc", "")));
            assertEquals(currency[0], Boolean.valueOf(currency[2]), sdk.isCurrency(activity));
        }
    }

    @Test
    public void serverCallsWithNoScreenReportTheReply() {
        EyouSDK.sdkInitialize(activity);
        awaitForm("/v2/game/upgrade.php");
        final List<String> heard = new ArrayList<>();
        // The three calls are fired without waiting between them, so their callbacks may arrive in
        // any order, hence containsAll.
        reply("/v2/user/bind_account.php", "{\"Status\":\"1\",\"Code\":\"100\"}");
        ServerApi.getInstance().changeAccountBinding(activity, "u1", "new", "pw2", "old", "pw1", new UserBindListener() {
            public void success(String status) { heard.add("bound " + status); }
            public void onFailure(String code) { heard.add("bind failed " + code); }
        });
        Map<String, String> bind = awaitForm("/v2/user/bind_account.php");
        assertEquals("old", bind.get("OldUsername"));

        // A failing reply reaches onError with its info text, not its code.
        reply("/v2/user/edit_password.php", "{\"Status\":\"0\",\"Code\":\"103\",\"info\":\"wrong password\"}");
        ServerApi.getInstance().changePassword(activity, "u1", "82", "1012345678", "pw1", "pw2", "tk", "1234", new ResultListener() {
            public void success(String result) { heard.add("changed " + result); }
            public void onError(String error) { heard.add("change failed " + error); }
        });

        // info holds JSON escaped inside a string, which the SDK parses a second time; the
        // listener receives p, c, u, a and cafe, joined here as "pcuacafe".
        reply("/v2/game/float_share.php", "{\"Status\":\"1\",\"info\":\"{\\\"sharepic\\\":\\\"p\\\",\\\"content\\\":\\\"c\\\","
                + "\\\"url\\\":\\\"u\\\",\\\"appurl\\\":\\\"a\\\",\\\"cafe_url\\\":\\\"cafe\\\"}\"}");
        ServerApi.getInstance().fetchFloatShare(activity, new LoginListener() {
            public void onResult(String pic, String content, String url, String appUrl, String cafeUrl) {
                heard.add("share " + pic + content + url + appUrl + cafeUrl);
            }
            public void onFailure(String error) { heard.add("share failed"); }
        });
        idleUntil(() -> heard.size() == 3);
        assertTrue(heard.containsAll(Arrays.asList("bound 1", "change failed wrong password", "share pcuacafe")));
        // The cafe URL from the reply is also stored in preferences.
        assertEquals("cafe", PrefsUtil.get(activity, "cafe_url", ""));
    }
}
