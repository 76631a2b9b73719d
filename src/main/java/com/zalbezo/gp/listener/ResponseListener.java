package com.zalbezo.gp.listener;

public interface ResponseListener {

    /**
     * success receives the token from the server; onError receives an error message.
     */
    void success(String token);

    void onError(String error);


}
