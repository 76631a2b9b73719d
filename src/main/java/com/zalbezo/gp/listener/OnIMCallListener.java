/*
 * Every event is data-less, so implementers react to the call alone.
 */
package com.zalbezo.gp.listener;

/**
 * Events of the chat page: opened, closed, and shrunk to the float.
 */
public interface OnIMCallListener {
    void onStart();

    void onClose();

    void onLittle();
}
