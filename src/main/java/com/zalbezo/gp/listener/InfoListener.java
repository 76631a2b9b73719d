package com.zalbezo.gp.listener;

public interface InfoListener {
    /**
     * onInfo carries a failure's code and message; onError carries the uid of a success.
     */
    void onInfo(String code, String msg);

    void onError(String uid);
}
