/*
 * Callback run when something closes, with no data.
 */
package com.zalbezo.gp.listener;

public interface CloseListener {

    void onClose();
}
