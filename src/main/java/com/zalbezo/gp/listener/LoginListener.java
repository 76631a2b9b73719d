package com.zalbezo.gp.listener;

public interface LoginListener {

    /**
     * The float's share settings: picture, text, link, app link and cafe link.
     */
    void onResult(String sharePic, String content, String url, String appUrl, String cafeUrl);

    void onFailure(String error);
}
