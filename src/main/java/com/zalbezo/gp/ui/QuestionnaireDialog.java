/*
 * Opens the questionnaire page through SecretWebPage with the dialog_questionnaire layout, ctype
 * "1" and an empty ctext. The dialog is shown inside the constructor, and no reference to it is
 * kept.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;

/**
 * The player questionnaire page.
 */
public class QuestionnaireDialog {
    private static final String QUESTIONNAIRE_URL = "https://kractivity.zalbezo.com/questionnaire?secret=";

    public QuestionnaireDialog(Activity activity, String serverId, String roleId, String uid) {
        new SecretWebPage(activity, "dialog_questionnaire", QUESTIONNAIRE_URL, serverId, roleId, uid, "1", "");
    }
}
