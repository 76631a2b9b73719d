/*
 * Implemented by callers of HttpUtil.post and get. At most one of the two methods runs per
 * request, with the id HttpUtil gave that request.
 */
package com.zalbezo.gp.utils;

import okhttp3.Call;

/**
 * Result of an HttpUtil request, delivered on the main thread. id is the request's number.
 */
public interface HttpCallback {
    /**
     * response is the body text, and is empty when the reply had no body.
     */
    void onResponse(String response, int id);

    /**
     * A network error, or an HTTP status outside 2xx.
     */
    void onFailure(Call call, Exception e, int id);
}
