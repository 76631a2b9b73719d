// Stand-in for the Samsung IAP SDK (not the real one): operation modes and error codes.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;

    /**
     * Samsung's SDK also has OPERATION_MODE_TEST_FAILURE.
     */
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST
    }
}
