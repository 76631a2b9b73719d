// Stand-in for the Facebook SDK (not the real one). The real SDK initializes itself when the
// app starts, so the stand-in always reports itself initialized.
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return true;
    }
}
