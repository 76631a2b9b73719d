/*
 * Immutable bundle of the permissions to request and the five texts used by the two prompts.
 */
package com.zalbezo.gp.permission.request;

/**
 * The permissions to ask for and the texts of the prompts about them; made by
 * PermissionRequestBuilder.
 */
public class PermissionRequest {
    /**
     * final fixes only the reference; the array is the very one given to the builder.
     */
    public final String[] permissions;
    public final String rationaleMessage;
    public final String resumeText;
    public final String deniedMessage;
    public final String settingText;
    public final String cancelText;

    /**
     * Package-private, so code outside this package gets instances only through the builder.
     */
    PermissionRequest(String[] permissions, String rationaleMessage, String resumeText, String deniedMessage,
                      String settingText, String cancelText) {
        this.permissions = permissions;
        this.rationaleMessage = rationaleMessage;
        this.resumeText = resumeText;
        this.deniedMessage = deniedMessage;
        this.settingText = settingText;
        this.cancelText = cancelText;
    }
}
