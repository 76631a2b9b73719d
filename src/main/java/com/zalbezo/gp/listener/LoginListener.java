package com.zalbezo.gp.listener;

public interface LoginListener {

    /**
     * All five login values arrive as strings, including timeStamp.
     */
    void onResult(String state, String loginId, String loginChannel, String sign, String timeStamp);

    void onFailure(String error);
}
