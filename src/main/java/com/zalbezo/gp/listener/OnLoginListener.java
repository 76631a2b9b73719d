/*
 * Login outcome: the player's uid on success, an error code otherwise.
 */
package com.zalbezo.gp.listener;

public interface OnLoginListener {
    void onLoginSuccessful(String uid);

    void onLoginFailed(String code);
}
