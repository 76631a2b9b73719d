/*
 * Drives a permission request from first check to final answer. request() keeps only the
 * permissions not yet granted, shows the rationale dialog, and on confirm adds a
 * PermissionFragment that asks the system. The fragment removes itself and hands the result to
 * onAnswer, which either reports success or offers the settings page. The callback hears exactly
 * one answer per dialog choice, and the singleton's activity is whichever the last getInstance
 * passed.
 */
package com.zalbezo.gp.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import com.zalbezo.gp.permission.request.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions: the rationale first, then the system prompt, then, after a
 * refusal, an offer of the app's settings page. The answer comes back through a headless fragment
 * added to the activity, so the game forwards nothing.
 */
public class PermissionManager {
    private static final String FRAGMENT_TAG = "zalbezo_permission";
    private static final int REQUEST_CODE = 1;
    /**
     * One shared manager; its only state is the activity below.
     */
    private static PermissionManager instance;
    /**
     * Overwritten by every getInstance call, so a request made afterwards uses the newest
     * activity.
     */
    private Activity activity;

    private PermissionManager() {
    }

    /**
     * Requests go to the activity of the latest call.
     */
    public static PermissionManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager();
                }
            }
        }
        // Runs even when the instance already existed, so each caller's activity replaces the
        // previous one.
        instance.activity = activity;
        return instance;
    }

    /**
     * Needs getInstance to have supplied a live activity first. An empty permission list, or one
     * already fully granted, returns onGranted at once without any dialog.
     */
    public void request(final PermissionRequest request, final PermissionCallback callback) {
        final Activity activity = this.activity;
        // Shared by both buttons, so a cancel reports exactly the permissions that were still
        // missing.
        final List<String> missing = new ArrayList<>();
        for (String permission : request.permissions) {
            // Before API 23 every permission is granted at install, so this finds none missing.
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        new SelectionDialog(activity, request.rationaleMessage, request.resumeText, request.cancelText,
                new SelectionDialog.OnSelectListener() {
                    @Override
                    public void onConfirm() {
                        // The fields are private to the nested class but reachable from here; they
                        // are set before the fragment is added so that onCreate finds them.
                        PermissionFragment fragment = new PermissionFragment();
                        fragment.permissions = missing.toArray(new String[0]);
                        fragment.request = request;
                        fragment.callback = callback;
                        // The commit runs later, on the main thread; the request itself starts
                        // when the fragment's onCreate runs.
                        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commit();
                    }

                    @Override
                    public void onCancel() {
                        callback.onDenied(missing);
                    }
                }).show();
    }

    /**
     * Static and given everything it needs, because the fragment has already removed itself when
     * this runs.
     */
    private static void onAnswer(final Activity activity, PermissionRequest request, final PermissionCallback callback,
                                 String[] permissions, int[] grantResults) {
        final List<String> denied = new ArrayList<>();
        // grantResults lines up with permissions by index: for [CAMERA, RECORD_AUDIO] with
        // [GRANTED, DENIED], denied becomes [RECORD_AUDIO].
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted();
            return;
        }
        new SelectionDialog(activity, request.deniedMessage, request.settingText, request.cancelText,
                new SelectionDialog.OnSelectListener() {
                    @Override
                    public void onConfirm() {
                        // Opens this app's details page in system settings and reports the denial
                        // at once, without waiting for the player to come back.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                        callback.onDenied(denied);
                    }

                    @Override
                    public void onCancel() {
                        callback.onDenied(denied);
                    }
                }).show();
    }

    /**
     * Asks for the permissions once it is attached and removes itself when the answer comes.
     */
    public static class PermissionFragment extends Fragment {
        /**
         * Plain fields, not saved in arguments, so a fragment the system recreates has them all
         * null; onCreate checks for this.
         */
        private String[] permissions;
        private PermissionRequest request;
        private PermissionCallback callback;

        public PermissionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system after the request was lost: nothing to ask.
            if (callback == null) {
                getFragmentManager().beginTransaction().remove(this).commit();
                return;
            }
            // The answer arrives in onRequestPermissionsResult below, tagged with REQUEST_CODE.
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Ignores results that belong to any other request from this fragment.
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // Taken before removal so onAnswer can still show its dialog on this activity.
            Activity activity = getActivity();
            // Allowing state loss lets the removal go through even if the answer arrives after the
            // activity saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            onAnswer(activity, request, callback, permissions, grantResults);
        }
    }
}
