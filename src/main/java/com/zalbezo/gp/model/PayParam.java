/*
 * Carries one payment request's fields as public strings, with a null check the pay calls can run
 * before passing them on.
 */
package com.zalbezo.gp.model;

/**
 * What a game passes to the pay calls.
 */
public class PayParam {
    public String serverId;
    public String roleid;
    public String sdkuid;
    public String product;
    public String amount;
    public String cpOrderId;
    public String googleSku;
    public String ctext;
    public String cpNotifyUrl;

    /**
     * False when a field that the pay calls pass on is missing (null). Empty values are left to
     * each channel's own checks; ctext and cpNotifyUrl are optional.
     */
    public boolean checkParam() {
        // For example, ctext and cpNotifyUrl both null with the rest set passes, but a null
        // googleSku fails, and so would an empty string nowhere.
        return serverId != null && roleid != null && sdkuid != null && product != null
                && amount != null && cpOrderId != null && googleSku != null;
    }
}
