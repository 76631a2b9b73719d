/*
 * Gets the outcome of a permission request: either all granted, or the list of refused
 * permissions.
 */
package com.zalbezo.gp.permission;

import java.util.List;

public interface PermissionCallback {
    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
