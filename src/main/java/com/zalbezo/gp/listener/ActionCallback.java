/*
 * Callback with one method, without arguments, run for an action.
 */
package com.zalbezo.gp.listener;

public interface ActionCallback {
    void onAction();
}
