package com.zalbezo.gp.listener;

public interface ResponseListener {

    /**
     * Success message and error are both delivered as plain strings.
     */
    void success(String message);

    void onError(String error);


}
