package com.zalbezo.gp.listener;

public interface StatusListener {

    /**
     * onStart reports a failed request. onError receives the server's reply, whatever it says.
     */
    void onStart();

    void onError(String response);
}
