/*
 * Outcome of a password recovery request; failure carries only a code.
 */
package com.zalbezo.gp.listener;

public interface FindPasswordListener {
    void onSuccess();

    void onFailure(String code);
}
