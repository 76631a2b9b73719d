/*
 * Three outcomes of a binding check, none of them carrying any data.
 */
package com.zalbezo.gp.listener;

public interface OnCheckBindPhoneListener {
    void bind();

    void unbind();

    void error();
}
