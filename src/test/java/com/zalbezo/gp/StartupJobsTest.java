/*
 * Drives the SDK's startup work through Robolectric with canned server replies: the upgrade check
 * and its dialog, the splash view, activation with its stored switches and BBS page, the
 * questionnaire page, and the permission and settings dialogs. Each test builds the SDK with
 * sdkInitialize on the base class's activity. It then waits with idleUntil or click for background
 * replies and posted UI work before it asserts. Each path's answer is set with reply before the
 * call that fetches it, and awaitForm reads back the form a call sent. Dialogs come from
 * Robolectric's latest-dialog shadows, and their views are looked up by resource name through
 * MResource.
 */
package com.zalbezo.gp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.LifecycleListener;
import com.zalbezo.gp.permission.PermissionCallback;
import com.zalbezo.gp.permission.PermissionManager;
import com.zalbezo.gp.permission.request.PermissionRequestBuilder;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update dialog, the splash, activation and BBS, permissions and the questionnaire.
 */
public class StartupJobsTest extends SdkTestBase {
    /**
     * Server paths whose answers the tests set with reply before the SDK asks for them.
     */
    private static final String UPGRADE = "/v2/game/upgrade.php";
    private static final String ACTIVE = "/v2/game/active_info.php";

    /**
     * Runs four upgrade replies through the dialog. isUpdate 0 gives a cancellable dialog, and
     * isUpdate 1 a forced one with its cancel button gone. switch 0 and Status 0 give no new
     * dialog, and a urlBuildid that is a web address is opened as it stands rather than as a store
     * id.
     */
    @Test
    public void updateDialogShowsWhenAskedAndForcedUpdateCannotBeSkipped() {
        reply(UPGRADE, "{\"Status\":\"1\",\"switch\":\"1\",\"isUpdate\":\"0\",\"uprDesc\":\"v2 is out\",\"urlBuildid\":\"com.x\"}");
        EyouSDK.sdkInitialize(activity);
        // The upgrade check runs in the background during initialisation, so the dialog appears
        // only after its reply has been handled.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog optional = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(optional).isCancelable());
        assertTrue(textOf(optional, "update_message").contains("v2 is out"));
        view(optional, "update_cancel").performClick();
        assertFalse(optional.isShowing());

        // Each later reply carries a new isShowFloat value, so checkUpgradeAgain can tell that
        // this reply, and not an earlier one, has been handled.
        reply(UPGRADE, "{\"isShowFloat\":\"1\",\"Status\":\"1\",\"switch\":\"1\",\"isUpdate\":\"1\",\"uprDesc\":\"must\",\"urlBuildid\":\"com.x\"}");
        checkUpgradeAgain(1);
        Dialog forced = ShadowDialog.getLatestDialog();
        assertTrue(forced.isShowing());
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, view(forced, "update_cancel").getVisibility());
        view(forced, "update_ok").performClick();
        // The package id from urlBuildid is turned into a store details link for the started view
        // intent.
        assertEquals("market://details?id=com.x", shadowOf(activity).getNextStartedActivity().getDataString());

        reply(UPGRADE, "{\"isShowFloat\":\"2\",\"Status\":\"1\",\"switch\":\"0\",\"uprDesc\":\"quiet\",\"urlBuildid\":\"com.x\"}");
        checkUpgradeAgain(2);
        reply(UPGRADE, "{\"isShowFloat\":\"3\",\"Status\":\"0\"}");
        checkUpgradeAgain(3);
        // Neither the switch-off reply nor the Status 0 reply puts up a dialog, so the forced one
        // is still the latest.
        assertSame(forced, ShadowDialog.getLatestDialog());

        // a web download address opens as it is
        reply(UPGRADE, "{\"isShowFloat\":\"4\",\"Status\":\"1\",\"switch\":\"1\",\"isUpdate\":\"1\",\"urlBuildid\":\"https://dl.example/g.apk\"}");
        checkUpgradeAgain(4);
        view(ShadowDialog.getLatestDialog(), "update_ok").performClick();
        assertEquals("https://dl.example/g.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * showSplash adds exactly one view to the content frame, and the first onResume after it takes
     * that view away. The onResume before showSplash must neither add nor remove anything, and the
     * last one runs with no splash left, so it must not fail.
     */
    @Test
    public void splashShowsAndGoesOnResume() {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        sdk.onResume();
        sdk.showSplash(activity);
        assertEquals(before + 1, content.getChildCount());
        sdk.onResume();
        assertEquals(before, content.getChildCount());
        sdk.onResume();
    }

    /**
     * Checks that the activation reply reaches the six-value listener and that show_bbs is stored.
     * It also checks that a view intent and the BBS page open, that not today stores the next
     * local midnight, and that a second activation does not reopen the page.
     */
    @Test
    public void activationStoresSwitchesOpensBbsAndNaverUntilNotAgainToday() throws Exception {
        reply(UPGRADE, "{\"Status\":\"0\",\"isShowNavBBS\":\"1\"}");
        reply(ACTIVE, "{\"Status\":\"1\",\"show_ques\":\"1\",\"show_bbs\":\"1\",\"fbflag\":\"1\",\"paymentflag\":\"0\"}");
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        // isShowNavBBS comes from the upgrade reply during initialisation, so this wait makes sure
        // that reply has been handled before activation starts.
        idleUntil(() -> "1".equals(PrefsUtil.get(activity, "isShowNavBBS", "0")));
        List<Boolean> heard = new ArrayList<>();
        sdk.initEyouServiceInfo(activity, "s1", "r1", "u1", (a, b, c, d, e, f) -> heard.addAll(Arrays.asList(a, b, c, d, e, f)));
        // The uid passed to initEyouServiceInfo is sent in the activation form.
        assertEquals("u1", awaitForm(ACTIVE).get("uid"));
        // The listener is called back only after the reply is handled, so the test waits for it
        // before checking the six values.
        idleUntil(() -> !heard.isEmpty());
        assertEquals(Arrays.asList(true, false, true, false, false, true), heard);
        assertEquals("1", PrefsUtil.get(activity, "show_bbs", "0"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        Dialog bbs = ShadowDialog.getLatestDialog();
        // The page URL carries its parameters as an encrypted JSON secret; roleid is the role
        // passed to activation, and ctype is 0 here.
        JSONObject secret = secretOf(bbs, "https://kractivity.zalbezo.com/bbs?secret=");
        assertEquals("r1", secret.getString("roleid"));
        assertEquals("0", secret.getString("ctype"));
        view(bbs, "bbs_not_today").performClick();
        assertFalse(bbs.isShowing());
        // dayClosetime holds epoch milliseconds. Hour plus minute can be 0 only when both are 0,
        // so the stored time must be a local midnight.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis((Long) PrefsUtil.get(activity, "dayClosetime", 0L));
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE));
        // That midnight must lie ahead of now and within 25 hours, a bound that also holds on a
        // day lengthened by a daylight-saving change. A past midnight would give a wait of 0 or
        // less.
        long wait = midnight.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= 25 * 3600 * 1000L);

        heard.clear();
        // A second activation after not today still calls the listener, but no new BBS dialog may
        // appear.
        sdk.initEyouServiceInfo(activity, "s1", "r1", "u1", (a, b, c, d, e, f) -> heard.add(a));
        idleUntil(() -> !heard.isEmpty());
        assertSame(bbs, ShadowDialog.getLatestDialog());
    }

    /**
     * The questionnaire page gets the uid in its encrypted secret, and a call to closeJs through
     * the page's JavaScript bridge named android closes the dialog.
     */
    @Test
    public void questionnaireOpensItsPageWhichCanCloseIt() throws Exception {
        EyouSDK.sdkInitialize(activity).questionNaire(activity, "s1", "r1", "u1");
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals("u1", secretOf(page, "https://kractivity.zalbezo.com/questionnaire?secret=").getString("uid"));
        callBridge(shadowOf((WebView) view(page, "web_page")).getJavascriptInterface("android"), "closeJs");
        assertFalse(page.isShowing());
    }

    /**
     * A permission already granted calls back at once. A missing one shows the rationale, and on
     * refusal a failure dialog whose positive button opens the app's settings without calling
     * back. A cancel on the rationale calls onDenied with the refused permission and starts
     * nothing.
     */
    @Test
    public void requestPermissionAsksWithRationaleAndOffersSettingsAfterRefusal() {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        List<String> heard = new ArrayList<>();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        sdk.requestPermission(new String[]{Manifest.permission.CAMERA}, () -> heard.add("granted"));
        assertEquals(Collections.singletonList("granted"), heard);

        sdk.requestPermission(new String[]{Manifest.permission.RECORD_AUDIO}, () -> heard.add("granted again"));
        // RECORD_AUDIO was never granted, so a rationale dialog comes before any system request.
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("permission_message_permission_rationale"), shadowOf(rationale).getMessage().toString());
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the platform's permission request, which Robolectric records
        // as a started activity carrying the requested names.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getNextStartedActivity()
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The request runs through a fragment added under a fixed tag, and feeding it a denied
        // result acts as the user's refusal.
        PermissionManager.PermissionFragment asking = (PermissionManager.PermissionFragment)
                activity.getFragmentManager().findFragmentByTag("zalbezo_permission");
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("permission_message_permission_failed"), shadowOf(denial).getMessage().toString());
        click(denial, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Only the first grant has been heard, because refusing and then opening settings never
        // calls the granted callback.
        assertEquals(1, heard.size());

        // Calling PermissionManager directly with a PermissionCallback shows that the cancel
        // button ends the request through onDenied with the refused list.
        PermissionManager.getInstance(activity).request(new PermissionRequestBuilder()
                .setPermissions(new String[]{Manifest.permission.RECORD_AUDIO}).setCancelText("no").setResumeText("go").build(),
                new PermissionCallback() {
                    public void onGranted() { heard.add("granted wrongly"); }
                    public void onDenied(List<String> denied) { heard.addAll(denied); }
                });
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("granted", Manifest.permission.RECORD_AUDIO), heard);
        // Cancelling starts neither the permission request nor the settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Each permission in turn gets its own settings dialog. Its positive button must start the app
     * details screen for a result, with the request code listed at the same index in codes.
     */
    @Test
    public void settingDialogOpensSettingsWithThePermissionsCode() {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
        int[] codes = {301, 302, 300};
        for (int i = 0; i < codes.length; i++) {
            sdk.showSettingDialog(activity, Collections.singletonList(permissions[i]), null);
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
            assertEquals(codes[i], started.requestCode);
        }
    }

    /**
     * Repeats the upgrade check with a listener that does nothing and waits through awaitForm for
     * the request to go out. It then waits for the stored isShowFloat to read n, which marks this
     * reply as handled.
     */
    private void checkUpgradeAgain(int n) {
        ServerApi.getInstance().checkUpgrade(activity, new LifecycleListener() {
            public void onStart() { }
            public void onStop() { }
        });
        awaitForm(UPGRADE, n);
        idleUntil(() -> String.valueOf(n).equals(PrefsUtil.get(activity, "isShowFloat", "")));
    }

    /**
     * Reads the page's last loaded URL, requires it to start with base, and decrypts its secret
     * query parameter into JSON; every page must carry gameid 1001.
     */
    private JSONObject secretOf(Dialog page, String base) throws Exception {
        String url = shadowOf((WebView) view(page, "web_page")).getLastLoadedUrl();
        assertTrue(url, url.startsWith(base));
        JSONObject secret = new JSONObject(decrypt(Uri.parse(url).getQueryParameter("secret")));
        assertEquals("1001", secret.getString("gameid"));
        return secret;
    }

    /**
     * Idles after the click so that work posted by the button has run before the caller asserts.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Ids are resolved by name at run time through MResource, so a renamed layout id breaks the
     * lookup without any compile error.
     */
    private View view(Dialog dialog, String id) {
        return dialog.findViewById(MResource.getIdByName(activity, "id", id));
    }

    private String textOf(Dialog dialog, String id) {
        return ((android.widget.TextView) view(dialog, id)).getText().toString();
    }

    /**
     * Uses the same name lookup for string resources, so the expected text is whatever the
     * resources hold.
     */
    private String string(String name) {
        return activity.getString(MResource.getIdByName(activity, "string", name));
    }
}
