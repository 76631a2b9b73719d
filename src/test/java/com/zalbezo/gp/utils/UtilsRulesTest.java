/*
 * Holds the helpers behind the startup and payment work to fixed inputs and outputs, calling each
 * one directly against the base class's activity and test server. PrefsUtil values are read back
 * with typed defaults, and HttpUtil replies and failures are collected from their callback.
 * PayParam, ClickGuard, ZalbeZoUtil, TimeUtil, Encryptor and Md5Util are each checked against
 * known values.
 */
package com.zalbezo.gp.utils;

import android.os.Looper;

import com.zalbezo.gp.SdkTestBase;
import com.zalbezo.gp.model.PayParam;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: typed preferences, HTTP replies and failures, the pay parameters,
 * the tap window, the order text and the encrypted payload.
 */
public class UtilsRulesTest extends SdkTestBase {

    /**
     * The type of the default decides the type of the answer, so a value put as an int, long or
     * boolean comes back as that type. A value put with putString reads the same through getString
     * and through get with a String default.
     */
    @Test
    public void preferencesAnswerWithTheTypeOfTheirDefault() {
        assertEquals("0", PrefsUtil.get(activity, "isShowFloat", "0"));
        assertEquals(Long.valueOf(0), PrefsUtil.get(activity, "dayClosetime", Long.valueOf(0)));
        assertEquals(true, PrefsUtil.get(activity, "isfbInfo", true));
        PrefsUtil.put(activity, "floatX", 42);
        PrefsUtil.put(activity, "dayClosetime", 1234567890123L);
        PrefsUtil.put(activity, "onGetSuccess", false);
        PrefsUtil.putString(activity, "isLiked", "0");
        assertEquals(42, PrefsUtil.get(activity, "floatX", 1));
        assertEquals(1234567890123L, PrefsUtil.get(activity, "dayClosetime", Long.valueOf(0)));
        assertEquals(false, PrefsUtil.get(activity, "onGetSuccess", true));
        assertEquals("0", PrefsUtil.getString(activity, "isLiked", "1"));
        assertEquals("0", PrefsUtil.get(activity, "isLiked", "1"));
    }

    @Test
    public void httpRepliesAndFailuresReachTheCallbackOnTheMainThread() {
        reply("/ok", "{\"Status\":\"1\"}");
        replies.put("/broken", new MockResponse().setResponseCode(500).setBody("oops"));
        final List<String> heard = new ArrayList<>();
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                // Each entry starts with whether the callback ran on the main looper, so true
                // shows that the result was handed over to the main thread.
                heard.add((Looper.myLooper() == Looper.getMainLooper()) + " " + response);
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                heard.add((Looper.myLooper() == Looper.getMainLooper()) + " failed " + e.getMessage());
            }
        };
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "1 & 2");
        // A null field value is sent as an empty string, as the check on b below shows.
        form.put("b", null);
        HttpUtil.post(server.url("/ok").toString(), form, callback);
        idleUntil(() -> heard.size() == 1);
        HttpUtil.get(server.url("/broken").toString(), callback);
        idleUntil(() -> heard.size() == 2);
        // A URL with no scheme or host fails before it reaches the server, and it still arrives at
        // onFailure on the main thread.
        HttpUtil.post("nullv2/user/login.php", form, callback);
        idleUntil(() -> heard.size() == 3);

        assertEquals("true {\"Status\":\"1\"}", heard.get(0));
        // A 500 reply goes to onFailure rather than onResponse, with the message HTTP 500.
        assertEquals("true failed HTTP 500", heard.get(1));
        assertTrue(heard.get(2).startsWith("true failed"));
        Map<String, String> sent = awaitForm("/ok");
        // The ampersand in the value is encoded on the way, so the field arrives whole instead of
        // splitting the form.
        assertEquals("1 & 2", sent.get("a"));
        assertEquals("", sent.get("b"));
    }

    /**
     * checkParam is true with these seven fields set, and clearing googleSku or sdkuid alone makes
     * it false.
     */
    @Test
    public void payParamIsCheckedForMissingFields() {
        PayParam param = new PayParam();
        param.serverId = "s1";
        param.roleid = "r1";
        param.sdkuid = "u1";
        param.product = "gems";
        param.amount = "1.99";
        param.cpOrderId = "cp1";
        param.googleSku = "gems_100";
        assertTrue(param.checkParam());
        param.googleSku = null;
        assertFalse(param.checkParam());
        param.googleSku = "gems_100";
        param.sdkuid = null;
        assertFalse(param.checkParam());
    }

    /**
     * A repeat of the same call right away counts as fast, and a call with a new id does not.
     * Moving the static lastClickTime 1001 ms back makes a repeat of id 8 not fast, so the window
     * is no longer than 1001 ms.
     */
    @Test
    public void aTapTooSoonAfterTheLastIsDropped() throws Exception {
        assertFalse(ClickGuard.isFastClick());
        assertTrue(ClickGuard.isFastClick());
        assertFalse(ClickGuard.isFastClick(7));
        assertTrue(ClickGuard.isFastClick(7));
        assertFalse(ClickGuard.isFastClick(8));
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, System.currentTimeMillis() - 1001);
        assertFalse(ClickGuard.isFastClick(8));
    }

    @Test
    public void orderTextTimesAndPayloadsReadAsTheServerExpects() throws Exception {
        Map<String, String> order = new LinkedHashMap<>();
        order.put("receipt_token", "t1");
        order.put("ey_order_id", "E1");
        // Keys are joined in sorted order, not insertion order: receipt_token was put first, yet
        // ey_order_id leads.
        assertEquals("ey_order_id=E1&receipt_token=t1", ZalbeZoUtil.spliceParam(order));
        assertEquals("KR", ZalbeZoUtil.getCurrencyCode("KRW"));
        // timeDiff gives the minutes from the first time to the second and accepts an unpadded
        // day: 17:54 to 18:54 is 60.
        assertEquals(60, TimeUtil.getInstance().timeDiff("2017-04-9 17:54", "2017-04-09 18:54"));
        // A start time that cannot be parsed gives 0 rather than an exception.
        assertEquals(0, TimeUtil.getInstance().timeDiff("never", "2017-04-09 18:54"));
        // Encryptor's output must be readable by the base class's decrypt, the same route secretOf
        // uses for page secrets.
        assertEquals("{\"game_id\":\"1001\"}", decrypt(new Encryptor().encrypt("{\"game_id\":\"1001\"}")));
        // This is the well-known MD5 of abc, as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
    }
}
