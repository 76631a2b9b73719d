package com.zalbezo.gp.listener;

public interface OnActiveListener {

    /**
     * Paired flags for the 3, 7 and 15 day periods, in that order.
     */
    void onSuccess(boolean active3D, boolean day3Subscribe, boolean active7D, boolean day7Subscribe,
                   boolean active15D, boolean day15Subscribe);
}
