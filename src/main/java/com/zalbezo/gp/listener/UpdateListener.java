package com.zalbezo.gp.listener;

public interface UpdateListener {

    /**
     * The platform uid and the server's "isnew" flag. Failure carries only a message.
     */
    void onUpdate(String uid, String isNew);

    void onFailure(String error);
}
