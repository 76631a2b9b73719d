/*
 * Has only a success event; a denial is never reported through it.
 */
package com.zalbezo.gp.listener;

public interface OnPermissionListener {
    void onSuccess();
}
