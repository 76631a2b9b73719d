/*
 * Reports how a bind ended: a status string on success, a code on failure.
 */
package com.zalbezo.gp.listener;

public interface UserBindListener {
    void success(String status);

    void onFailure(String code);
}
