/*
 * Callback that reports either success or cancellation, with no data.
 */
package com.zalbezo.gp.listener;

public interface CancelListener {
    void onSuccess();
    void onCancel();
}
