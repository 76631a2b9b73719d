// Stand-in for the AndPermission library (not the real one): with(activity).runtime().setting()
// .start(requestCode) opens this app's system settings page with startActivityForResult.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class AndPermission {

    private AndPermission() {
    }

    public static Options with(Activity activity) {
        return new Options(activity);
    }

    public static final class Options {
        private final Activity activity;

        private Options(Activity activity) {
            this.activity = activity;
        }

        public Runtime runtime() {
            return new Runtime(activity);
        }
    }

    public static final class Runtime {
        private final Activity activity;

        private Runtime(Activity activity) {
            this.activity = activity;
        }

        public Setting setting() {
            return new Setting(activity);
        }
    }

    public static final class Setting {
        private final Activity activity;

        private Setting(Activity activity) {
            this.activity = activity;
        }

        public void start(int requestCode) {
            // Always opens the standard app details page, where AndPermission first tries some
            // device makers' own permission screens.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
