// Stand-in for the ONE store IAP SDK (not the real one): the results a store call can report.
package com.onestore.iap.api;

public enum IapResult {
    RESULT_OK(0),
    RESULT_USER_CANCELED(1),
    RESULT_NEED_LOGIN(2),
    RESULT_ITEM_NOT_OWNED(3);

    private final int code;

    IapResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
