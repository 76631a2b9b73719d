/*
 * Reports how a registration ended: the new uid, or a failure reason.
 */
package com.zalbezo.gp.listener;

public interface RegisterCallback {
    void onSuccess(String uid);

    void onFailure(String reason);
}
