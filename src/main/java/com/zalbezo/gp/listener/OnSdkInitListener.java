/*
 * Single success callback that receives the URL of the server that answered.
 */
package com.zalbezo.gp.listener;

public interface OnSdkInitListener {
    /**
     * The server URL that answered.
     */
    void onSuccess(String url);
}
