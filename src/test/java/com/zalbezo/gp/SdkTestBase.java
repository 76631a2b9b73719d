/*
 * Before each test this base zeroes the SDK's static fields by reflection and resets the listed
 * client classes. It then starts the server with a recording dispatcher, installs the rerouting
 * HTTP client, and only then builds the activity and stores the URLs. Tests queue replies, trigger
 * SDK calls, and use idleUntil or awaitForm to run the main looper until asynchronous results
 * show. The server is shut down after every test.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalbezo.gp.utils.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import standin.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game's Activity under Robolectric, with the SDK's servers on a local MockWebServer: the three
 * server URLs point at it through the preferences urllist0..2, and the fixed addresses some calls
 * use are routed to it through HttpUtil's client. Replies are set per path with reply(); a path
 * with no reply answers "{}". The SDK's singletons and the stand-ins' stores start empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected MockWebServer server;
    protected Activity activity;
    /**
     * Keyed by encoded path. Concurrent because the server thread reads it while the test writes,
     * and a later reply for the same path replaces the earlier one.
     */
    protected final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Every request of the test in arrival order; copy-on-write lets tests iterate while the
     * server thread appends.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    /**
     * Loaded by name; a class absent from the classpath is skipped by clearStatics.
     */
    private static final String[] SINGLETONS = {
            "com.zalbezo.gp.EyouSDK", "com.zalbezo.gp.GooglePayManager", "com.zalbezo.gp.SamsungPayManager",
            "com.zalbezo.gp.api.ServerApi", "com.zalbezo.gp.api.AppConfig",
            "com.zalbezo.gp.facebook.FacebookManager", "com.zalbezo.gp.google.GoogleServices",
            "com.zalbezo.gp.floats.FloatLayoutManager", "com.zalbezo.gp.floats.FloatLayout",
            "com.zalbezo.gp.floats.FloatWebLayout", "com.zalbezo.gp.ui.IMTvDialog", "com.zalbezo.gp.ui.IMDialog",
            "com.zalbezo.gp.ui.LoginDialog", "com.zalbezo.gp.ui.SplashView",
            "com.zalbezo.gp.utils.ClickGuard", "com.zalbezo.gp.utils.ZalbeZoUtil",
            "com.zalbezo.gp.permission.PermissionManager", "com.navercorp.nng.android.sdk.NNGLink",
            "com.facebook.AccessToken"};
    /**
     * Each must have a public static reset() with no arguments; unlike SINGLETONS, a missing class
     * here fails the setup.
     */
    private static final String[] STAND_IN_STORES = {
            "com.android.billingclient.api.BillingClient", "com.onestore.iap.api.PurchaseClient",
            "com.samsung.android.sdk.iap.lib.helper.IapHelper"};

    @Before
    public void setUpGameAndServer() throws Exception {
        // Static fields would otherwise keep values from earlier tests, so they are cleared before
        // anything else runs.
        for (String name : SINGLETONS) {
            clearStatics(name);
        }
        for (String name : STAND_IN_STORES) {
            Class.forName(name).getMethod("reset").invoke(null);
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Looks up by exact path without the query; an unknown path gets "{}" with status
                // 200.
                MockResponse reply = replies.get(request.getRequestUrl().encodedPath());
                return reply != null ? reply : new MockResponse().setBody("{}");
            }
        });
        server.start();
        final HttpUrl local = server.url("/");
        // Set again for every test, since the previous test's client pointed at a server that has
        // been shut down.
        routeHttpTo(local);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            // All three slots hold the same root URL with a trailing slash, so whichever one the
            // SDK tries first answers.
            PrefsUtil.put(activity, "urllist" + i, local.toString());
        }
    }

    /**
     * Sends every request the SDK makes through HttpUtil to this server instead.
     */
    protected static void routeHttpTo(HttpUrl target) throws Exception {
        OkHttpClient routed = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder().scheme("http").host(target.host()).port(target.port()).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build();
        // The field is static, so the client replaced here serves every later request until the
        // next setup replaces it again.
        Field client = Class.forName("com.zalbezo.gp.utils.HttpUtil").getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, routed);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected void reply(String path, String body) {
        replies.put(path, new MockResponse().setBody(body));
    }

    /**
     * Runs the main looper until the condition holds, letting HTTP replies arrive; fails after 10s.
     */
    protected void idleUntil(BooleanSupplier condition) {
        // Uses the real clock, not SystemClock, because the HTTP threads take real time while the
        // looper is idled.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task now due on the main looper, including callbacks posted by HTTP
            // threads, before checking; a condition already true returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                // The short sleep gives the server and HTTP threads time to deliver without
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idle() {
        // Runs only what is due now and does not wait for network replies.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for a request to the path and answers its form fields (the n-th such request, from 0).
     */
    protected Map<String, String> awaitForm(String path, int n) {
        // Waits until at least n + 1 matching requests exist, then scans in arrival order; n = 1
        // returns the second request's fields.
        idleUntil(() -> count(path) > n);
        int seen = 0;
        for (RecordedRequest request : requests) {
            // seen counts only matching requests, because && skips the increment for other paths.
            if (request.getRequestUrl().encodedPath().equals(path) && seen++ == n) {
                // readUtf8 consumes the body buffer, so reading the same request again yields an
                // empty map.
                return form(request.getBody().readUtf8());
            }
        }
        throw new AssertionError();
    }

    protected Map<String, String> awaitForm(String path) {
        return awaitForm(path, 0);
    }

    /**
     * Counts exact path matches; used both as a wait condition and to assert how many calls were
     * made.
     */
    protected int count(String path) {
        int n = 0;
        for (RecordedRequest request : requests) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Splits a URL-encoded body on '&' and decodes both sides; "area=82&uid=u7" gives {area=82,
     * uid=u7}. Empty pieces are skipped, and a repeated key keeps its last value.
     */
    protected static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * Reads an encrypted "payload" or "secret" the way the platform server does.
     */
    protected static String decrypt(String encrypted) throws Exception {
        return PlatformServer.decrypt(encrypted);
    }

    /**
     * Calls a method of a WebView's JavaScript bridge, as the page's script would.
     */
    protected static void callBridge(Object bridge, String method) throws Exception {
        // Finds only a method with no parameters declared on the bridge's own class; setAccessible
        // lets private methods be called.
        Method m = bridge.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Goes through the view's own dispatch, so its touch handling and listeners run as for a
        // real tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * One press of the back key on a dialog: key-down, then key-up.
     */
    protected static void pressBack(Dialog dialog) {
        // Both events are needed, because a dialog acts on back at key-up, after a key-down it
        // tracked.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Resets static non-final fields to false, 0, 0L or null; static fields of other primitive
     * types keep their values, and a class that cannot be found is skipped quietly.
     */
    private static void clearStatics(String className) throws Exception {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return;
        }
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            // Static final fields are left alone, since Field.set cannot change them.
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            field.setAccessible(true);
            Class<?> t = field.getType();
            if (t == boolean.class) {
                field.setBoolean(null, false);
            } else if (t == int.class) {
                field.setInt(null, 0);
            } else if (t == long.class) {
                field.setLong(null, 0);
            } else if (!t.isPrimitive()) {
                field.set(null, null);
            }
        }
    }
}
