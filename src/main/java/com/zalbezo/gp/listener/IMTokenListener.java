/*
 * Neither callback carries data; callers learn only success or failure.
 */
package com.zalbezo.gp.listener;

/**
 * Outcome of the IM token request.
 */
public interface IMTokenListener {
    void onSuccess();

    void onFailure();
}
