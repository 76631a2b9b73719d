package com.zalbezo.gp.listener;

public interface OnActiveListener {

    /**
     * The role's switches as stored from the server's reply: Facebook, payment, the Facebook
     * action done, rating, TV and questionnaire.
     */
    void onSuccess(boolean fbEnabled, boolean paymentEnabled, boolean fbActionDone, boolean rateEnabled,
                   boolean showTv, boolean showQuestionnaire);
}
