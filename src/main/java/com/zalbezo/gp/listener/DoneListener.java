/*
 * Callback that signals completion through one method without arguments.
 */
package com.zalbezo.gp.listener;

public interface DoneListener {
    void onDone();
}
