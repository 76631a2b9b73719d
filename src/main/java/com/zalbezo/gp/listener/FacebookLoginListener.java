/*
 * Outcome of that login: uid on success, code and message on failure.
 */
package com.zalbezo.gp.listener;

public interface FacebookLoginListener {
    /**
     * The platform uid and the server's "Is_new" flag.
     */
    void onSuccess(String uid, String isNew);

    void onFailure(String code, String msg);
}
