/*
 * Callback that signals readiness through one method without arguments.
 */
package com.zalbezo.gp.listener;

public interface ReadyListener {
    void onReady();
}
