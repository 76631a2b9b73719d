/*
 * post and get only prepare a request builder. send numbers the request, builds it against the URL
 * and enqueues it on the shared client, then hands the body or the failure to the callback by
 * posting to a main-thread Handler.
 */
package com.zalbezo.gp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form POST and GET on OkHttp. Replies and failures reach the callback on the main thread,
 * because the callbacks show dialogs and toasts.
 */
public class HttpUtil {
    /**
     * The one client every request goes through.
     */
    static OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whatever thread started the
     * request.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids start at 1 and rise by one per request across all callers.
     */
    private static final AtomicInteger nextId = new AtomicInteger();

    /**
     * Null values are sent as empty fields.
     */
    public static void post(String url, Map<String, String> params, HttpCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Example: {"uid": null} is sent as uid with an empty value.
            body.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        send(url, new Request.Builder().post(body.build()), callback);
    }

    public static void get(String url, HttpCallback callback) {
        send(url, new Request.Builder().get(), callback);
    }

    /**
     * A malformed URL (such as a base URL not found yet) fails through the callback, like a
     * network error.
     */
    private static void send(String url, Request.Builder builder, final HttpCallback callback) {
        // The id is taken before the URL is checked, so a request that fails to build still
        // reports its own number.
        final int id = nextId.incrementAndGet();
        final Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse, such
            // as one without an http or https scheme.
            request = builder.url(url).build();
        } catch (IllegalArgumentException e) {
            deliverFailure(callback, null, e, id);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, call, e, id);
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body is read here on OkHttp's worker thread, before the status check:
                // string() consumes the body and must stay off the main thread. A null body
                // becomes an empty string.
                final String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    // A non-2xx reply drops its body and reports the status code, such as "HTTP
                    // 404".
                    deliverFailure(callback, call, new IOException("HTTP " + response.code()), id);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(body, id);
                    }
                });
            }
        });
    }

    /**
     * Both failure paths, the bad URL and the network or HTTP error, come through here, so
     * onFailure always runs on the main thread.
     */
    private static void deliverFailure(final HttpCallback callback, final Call call, final Exception e, final int id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(call, e, id);
            }
        });
    }
}
