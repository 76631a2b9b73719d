/*
 * Two outcomes, prepay and nopay, reported to whoever implements this listener.
 */
package com.zalbezo.gp.listener;

public interface OnPrePayDialogListener {
    /**
     * An owned purchase is the pre-registration item.
     */
    void prepay();

    void nopay();
}
