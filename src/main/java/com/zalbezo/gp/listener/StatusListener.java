package com.zalbezo.gp.listener;

public interface StatusListener {

    /**
     * onStart takes no arguments. Errors are reported as text only.
     */
    void onStart();

    void onError(String error);
}
