/*
 * Callback that signals success through one method without arguments.
 */
package com.zalbezo.gp.listener;

public interface SuccessListener {
    void onSuccess();
}
