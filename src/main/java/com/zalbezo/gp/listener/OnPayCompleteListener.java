/*
 * Carries no result, so a listener cannot tell success from failure.
 */
package com.zalbezo.gp.listener;

public interface OnPayCompleteListener {
    /**
     * The payment ended, successfully or not.
     */
    void onComplete();
}
