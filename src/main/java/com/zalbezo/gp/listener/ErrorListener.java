package com.zalbezo.gp.listener;

public interface ErrorListener {

    /**
     * onResult receives the banner image URL. onFailure receives an error message.
     */
    void onResult(String imageUrl);

    void onFailure(String error);

}
