package com.zalbezo.gp.listener;

public interface InfoListener {
    /**
     * Name and phone number arrive as plain strings. Failure carries text.
     */
    void onInfo(String name, String phoneNumber);

    void onError(String error);
}
