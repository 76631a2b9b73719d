/*
 * Pair of callbacks, without arguments, for start and stop events.
 */
package com.zalbezo.gp.listener;

public interface LifecycleListener {
    void onStart();

    void onStop();
}
