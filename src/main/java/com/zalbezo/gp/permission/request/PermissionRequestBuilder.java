/*
 * Collects a permission list and prompt texts step by step, each setter returning the builder for
 * chaining, and build() copies the current values into a new PermissionRequest.
 */
package com.zalbezo.gp.permission.request;

public class PermissionRequestBuilder {
    /**
     * Defaults to empty, so a request built without setPermissions is reported granted at once by
     * PermissionManager.
     */
    private String[] permissions = new String[0];
    /**
     * Texts default to null and build() checks none of them.
     */
    private String rationaleMessage, resumeText, deniedMessage, settingText, cancelText;

    public PermissionRequestBuilder setPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Shown before asking, with the resume and cancel buttons.
     */
    public PermissionRequestBuilder setRationaleMessage(String message) {
        rationaleMessage = message;
        return this;
    }

    /**
     * Label of the rationale dialog's confirm button, the one that goes on to the system prompt.
     */
    public PermissionRequestBuilder setResumeText(String text) {
        resumeText = text;
        return this;
    }

    /**
     * Shown after a refusal, with the settings and cancel buttons.
     */
    public PermissionRequestBuilder setDeniedMessage(String message) {
        deniedMessage = message;
        return this;
    }

    /**
     * Label of the button that opens the app's settings page after a refusal.
     */
    public PermissionRequestBuilder setSettingText(String text) {
        settingText = text;
        return this;
    }

    /**
     * Used for the cancel button of both dialogs.
     */
    public PermissionRequestBuilder setCancelText(String text) {
        cancelText = text;
        return this;
    }

    /**
     * Each call makes a new request from the builder's values at that moment.
     */
    public PermissionRequest build() {
        return new PermissionRequest(permissions, rationaleMessage, resumeText, deniedMessage, settingText, cancelText);
    }
}
