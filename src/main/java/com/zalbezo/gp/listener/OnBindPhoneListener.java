/*
 * Outcome of binding a phone: a code, or a code with info.
 */
package com.zalbezo.gp.listener;

public interface OnBindPhoneListener {
    void success(String code);

    void faile(String code, String info);
}
