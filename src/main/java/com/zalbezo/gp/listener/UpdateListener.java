package com.zalbezo.gp.listener;

public interface UpdateListener {

    /**
     * url and des arrive together. Failure carries only a message.
     */
    void onUpdate(String url, String des);

    void onFailure(String error);
}
