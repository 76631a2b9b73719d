/*
 * Callback that receives a result string on success or an error string.
 */
package com.zalbezo.gp.listener;

public interface ResultListener {

    void success(String result);

    void onError(String error);
}
