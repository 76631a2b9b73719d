/*
 * Drives the SDK's login flows as a game would. Each test initializes the SDK, waits for its
 * upgrade request, calls login and then clicks through the shown dialogs, finding views by
 * resource-id name. Server calls are answered by replies set per path before the click that sends
 * them, and the forms the SDK sent are read back to check their fields. The shared listener
 * records the uid or the failure code, so tests wait on those fields rather than on timing. The
 * saved flags in PrefsUtil choose which route a later login takes, and the last two tests set and
 * clear them directly.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login jobs: the login chooser, account login, register, find password, the saved login route and
 * logging out, started through EyouSDK.login as a game does.
 */
public class LoginJobsTest extends SdkTestBase {
    /**
     * Paths the tests answer, count or read back. In a Facebook login both FB_IDS and FB_BIND are
     * hit, and the ids reply must come first because the bind form carries the id it returned.
     */
    private static final String LOGIN = "/v2/user/login.php", REGISTER = "/v2/user/register.php",
            GOOGLE = "/v2/user/google_login.php", FB_IDS = "/me/ids_for_business", FB_BIND = "/v2/user/facebook_bind.php";
    private EyouSDK sdk;
    /**
     * Written only by the listener below. Both start null in each test, which is what the tests
     * poll on and what assertNull checks for a login that must not succeed.
     */
    private String uid, failed;
    private final OnLoginListener listener = new OnLoginListener() {
        @Override
        public void onLoginSuccessful(String u) {
            uid = u;
        }

        @Override
        public void onLoginFailed(String code) {
            failed = code;
        }
    };

    /**
     * Blocks until initialization has sent its upgrade request, so each test begins after that
     * startup call.
     */
    private void start() {
        sdk = EyouSDK.sdkInitialize(activity);
        idleUntil(() -> count("/v2/game/upgrade.php") > 0);
    }

    /**
     * Returns the latest dialog after login. With no saved route flag set, that is the chooser
     * with the Google, Facebook and account entries.
     */
    private Dialog login() {
        start();
        sdk.login(activity, listener);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The SDK's layouts are reached by resource name through MResource, so the tests look views up
     * the same way.
     */
    private View view(Dialog d, String name) {
        return d.findViewById(MResource.getIdByName(activity, "id", name));
    }

    /** Clicks a view of the latest dialog and answers the dialog it was in. */
    private Dialog click(String name) {
        // The dialog is taken before the click because the click may open a new one. Callers use
        // the returned dialog to check whether it stayed open or closed.
        Dialog d = ShadowDialog.getLatestDialog();
        view(d, name).performClick();
        idle();
        return d;
    }

    private void type(Dialog d, String name, String text) {
        ((EditText) view(d, name)).setText(text);
    }

    private String text(Dialog d, String name) {
        return ((EditText) view(d, name)).getText().toString();
    }

    private String str(String name) {
        return activity.getString(MResource.getIdByName(activity, "string", name));
    }

    /**
     * Polls until the latest toast matches, since the toast appears only after the request's reply
     * has been handled.
     */
    private void toastIs(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A sign-in result carrying id g1, which must come back as userid in the Google login form.
     */
    private Intent googleAccount() {
        return new Intent().putExtra(GoogleSignInAccount.EXTRA_ID, "g1").putExtra(GoogleSignInAccount.EXTRA_EMAIL, "g@x.com");
    }

    /**
     * The ids reply gives one business id, fb1, which the bind form must carry as fb_id_0. The
     * bind reply's Uid u2 is what the listener should receive.
     */
    private void replyFacebook() {
        reply(FB_IDS, "{\"data\":[{\"id\":\"fb1\",\"app\":{\"id\":\"a1\"}}]}");
        reply(FB_BIND, "{\"Status\":\"2\",\"Code\":\"100\",\"Uid\":\"u2\",\"Is_new\":\"0\"}");
    }

    @Test
    public void chooserLogsInWithGoogle() {
        login();
        reply(GOOGLE, "{\"Status\":\"1\",\"Sdkuid\":\"u1\",\"isnew\":\"0\"}");
        // The reply is set before the click so it is ready when the fed-back sign-in result
        // triggers the request.
        click("google_select_layout");
        // Checks that the sign-in activity was started, then plays its result back through the SDK
        // with the same request code.
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        sdk.onActivityResult(9001, Activity.RESULT_OK, googleAccount());
        idleUntil(() -> uid != null);
        assertEquals("u1", uid);
        assertEquals("g1", awaitForm(GOOGLE).get("userid"));
        // A successful Google login must save the flag that sends the next login straight to
        // Google.
        assertEquals("1", PrefsUtil.get(activity, "isGoogleLogin", "0"));
    }

    @Test
    public void chooserLogsInWithFacebook() {
        login();
        replyFacebook();
        click("fb_select_layout");
        // The Facebook flow is recognised by LoginManager's request code. Its result intent
        // carries the access token, which reaches the bind form as user_token.
        assertEquals(LoginManager.REQUEST_CODE_LOGIN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        sdk.onActivityResult(LoginManager.REQUEST_CODE_LOGIN, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok").putExtra(LoginManager.EXTRA_USER_ID, "fbuser"));
        idleUntil(() -> uid != null);
        assertEquals("u2", uid);
        Map<String, String> bind = awaitForm(FB_BIND);
        assertEquals("fb1", bind.get("fb_id_0"));
        assertEquals("tok", bind.get("user_token"));
        assertEquals("1", PrefsUtil.get(activity, "isFacebookLogin", "0"));
    }

    @Test
    public void chooserFailuresAndBackAskToExit() {
        Dialog chooser = login();
        click("google_select_layout");
        // A cancelled sign-in only shows the link_error toast, and the chooser stays open for
        // another try.
        sdk.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        toastIs(str("link_error"));
        assertTrue(chooser.isShowing());

        // A reply with Status 0 reaches the game as failure code 401, and no uid is reported.
        reply(GOOGLE, "{\"Status\":\"0\"}");
        click("google_select_layout");
        sdk.onActivityResult(9001, Activity.RESULT_OK, googleAccount());
        idleUntil(() -> failed != null);
        assertEquals("401", failed);
        assertNull(uid);

        // Back on the chooser does not close it. It opens the exit question instead.
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(str("exit_message"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(chooser.isShowing());
    }

    @Test
    public void accountLogsIn() throws Exception {
        login();
        reply(LOGIN, "{\"Status\":\"1\",\"Code\":\"100\",\"Uid\":\"u3\"}");
        click("eyou_select_layout");
        Dialog account = ShadowDialog.getLatestDialog();
        type(account, "edt_login_username", "player1");
        type(account, "edt_login_psw", "secret1");
        click("btn_login");
        idleUntil(() -> uid != null);
        assertEquals("u3", uid);
        Map<String, String> form = awaitForm(LOGIN);
        assertEquals("player1", form.get("Username"));
        // The password is sent encrypted, and decrypt from the base class must give back what was
        // typed.
        assertEquals("secret1", decrypt(form.get("Password")));
        assertEquals("1", PrefsUtil.get(activity, "isEyouLogin", "0"));
        // Success closes the account dialog and saves the account route flag.
        assertFalse(account.isShowing());
    }

    @Test
    public void accountRefusalsAndBackToChooser() {
        Dialog chooser = login();
        click("eyou_select_layout");
        // With both fields empty, the click is refused locally with a toast and nothing is sent.
        // The later count of one request shows this.
        Dialog account = click("btn_login");
        toastIs(str("content_can_not_be_empty"));

        reply(LOGIN, "{\"Status\":\"0\",\"Code\":\"103\",\"Msg\":\"wrong password\"}");
        type(account, "edt_login_username", "player1");
        type(account, "edt_login_psw", "bad");
        click("btn_login");
        toastIs("wrong password");
        // Only the second attempt reached the server. The server's Msg is toasted verbatim and the
        // dialog stays open.
        assertEquals(1, count(LOGIN));
        assertTrue(account.isShowing());
        assertNull(uid);

        click("back_layout");
        assertFalse(account.isShowing());
        assertTrue(chooser.isShowing());
    }

    @Test
    public void fastRegisterSavesCardAndLogsInWithNewAccount() {
        login();
        click("eyou_select_layout");
        click("tv_register");
        // Fast register fills in a generated ten-digit username and a six-digit password, which
        // the next two asserts check by pattern.
        Dialog register = click("btn_registfast");
        String name = text(register, "edt_reg_username");
        assertTrue(name.matches("\\d{10}"));
        assertTrue(text(register, "edt_reg_psw").matches("\\d{6}"));
        // Confirming the generated account card saves exactly one non-empty PNG in the app's
        // external pictures folder.
        click("match_confirm_tv");
        File[] pngs = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((dir, f) -> f.endsWith(".png"));
        assertEquals(1, pngs.length);
        assertTrue(pngs[0].length() > 0);

        reply(REGISTER, "{\"Status\":\"1\",\"Code\":\"100\",\"Uid\":\"u5\"}");
        reply(LOGIN, "{\"Status\":\"1\",\"Code\":\"100\",\"Uid\":\"u5\"}");
        // The click goes to the register dialog directly, because the latest dialog may no longer
        // be that one.
        view(register, "btn_regist").performClick();
        idle();
        assertEquals(0, count(REGISTER));
        // Registering with no email first asks to confirm, and no register request is sent until
        // this button continues.
        click("positiveButton"); // continue without an email
        idleUntil(() -> uid != null);
        assertEquals("u5", uid);
        // The register form carries an empty Email, and the login that follows uses the generated
        // name.
        assertEquals("", awaitForm(REGISTER).get("Email"));
        assertEquals(name, awaitForm(LOGIN).get("Username"));
    }

    @Test
    public void registerRefusesBadEmailAndShowsServerCodes() {
        login();
        click("eyou_select_layout");
        click("tv_register");
        Dialog register = ShadowDialog.getLatestDialog();
        type(register, "edt_reg_username", "player1");
        type(register, "edt_reg_psw", "123456");
        type(register, "edt_email", "bad@");
        // A malformed email is refused locally with a toast.
        click("btn_regist");
        toastIs(str("email_is_error"));

        type(register, "edt_email", "a@b.com");
        // Each server failure code maps to its own string. All four requests are sent and the
        // dialog stays open through them.
        String[][] cases = {{"101", "username_verification_failure"}, {"102", "program_error"},
                {"103", "password_verification_failure"}, {"401", "username_already_exists"}};
        for (String[] c : cases) {
            reply(REGISTER, "{\"Status\":\"0\",\"Code\":\"" + c[0] + "\"}");
            click("btn_regist");
            toastIs(str(c[1]));
        }
        assertEquals(4, count(REGISTER));
        assertTrue(register.isShowing());
    }

    @Test
    public void findPasswordShowsEmailSentTip() {
        login();
        click("eyou_select_layout");
        click("tv_find_password");
        Dialog find = ShadowDialog.getLatestDialog();
        type(find, "edt_find_username", "player1");
        type(find, "edt_find_email", "a@b.com");
        reply("/v2/user/find_password.php", "{\"Status\":\"0\",\"Code\":\"104\"}");
        click("btn_find_confirm");
        // A failure with code 104 toasts the code itself and leaves the dialog open.
        toastIs("104");
        assertTrue(find.isShowing());

        reply("/v2/user/find_password.php", "{\"Status\":\"1\",\"Code\":\"100\"}");
        click("btn_find_confirm");
        idleUntil(() -> !find.isShowing());
        assertTrue(view(ShadowDialog.getLatestDialog(), "positive_tv").isShown());
        // Index 1 reads the second find request, which is the successful one.
        assertEquals("a@b.com", awaitForm("/v2/user/find_password.php", 1).get("email"));
    }

    @Test
    public void secondLoginTakesSavedRoute() {
        start();
        // With the Facebook flag and a current token set, login binds without any dialog and
        // without starting an activity.
        PrefsUtil.put(activity, "isFacebookLogin", "1");
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "fbuser", Long.MAX_VALUE));
        replyFacebook();
        sdk.login(activity, listener);
        idleUntil(() -> uid != null);
        assertEquals("u2", uid);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        PrefsUtil.put(activity, "isFacebookLogin", "0");
        PrefsUtil.put(activity, "isGoogleLogin", "1");
        // The Google flag starts sign-in directly with the Google request code, skipping the
        // chooser.
        sdk.login(activity, listener);
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        PrefsUtil.put(activity, "isGoogleLogin", "0");
        PrefsUtil.put(activity, "isEyouLogin", "1");
        // The account route opens the account dialog with the saved username already filled in.
        PrefsUtil.put(activity, "username", "player1");
        sdk.login(activity, listener);
        idle();
        Dialog account = ShadowDialog.getLatestDialog();
        assertEquals("player1", text(account, "edt_login_username"));
        // back hands over to the chooser
        account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(account.isShowing());
        assertTrue(view(ShadowDialog.getLatestDialog(), "google_select_layout").isShown());
    }

    @Test
    public void logoutClearsFlagsAndNextLoginOpensChooser() {
        start();
        PrefsUtil.put(activity, "isFacebookLogin", "1");
        PrefsUtil.put(activity, "isGoogleLogin", "1");
        PrefsUtil.put(activity, "isEyouLogin", "1");
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "fbuser", Long.MAX_VALUE));
        // Turning auto login off resets all three route flags to "0" and clears the current
        // Facebook token.
        sdk.setAutoLoginStauts(activity, false);
        for (String flag : new String[]{"isFacebookLogin", "isGoogleLogin", "isEyouLogin"}) {
            assertEquals("0", PrefsUtil.get(activity, flag, "1"));
        }
        assertNull(AccessToken.getCurrentAccessToken());

        // With every flag cleared, login shows the chooser, starts no activity and sends no bind
        // request.
        sdk.login(activity, listener);
        idle();
        assertTrue(view(ShadowDialog.getLatestDialog(), "google_select_layout").isShown());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, count(FB_BIND));
    }
}
