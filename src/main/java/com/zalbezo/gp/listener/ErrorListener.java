package com.zalbezo.gp.listener;

public interface ErrorListener {

    /**
     * onResult receives an order ID. onFailure receives an error message.
     */
    void onResult(String orderId);

    void onFailure(String error);

}
