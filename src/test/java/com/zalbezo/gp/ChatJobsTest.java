/*
 * Exercises EyouSDK's customer-service window, TV chat dialog, chat overlay and float button under
 * Robolectric. Server replies are queued through reply, and the forms sent are read back through
 * awaitForm. Each test makes an SDK call, then lets background work post back to the main looper
 * with idle or idleUntil before asserting on shadows of the activity, dialogs, WebViews and window
 * manager. The listener turns its callbacks into the events list, so the order of start, little
 * and close is checked as one string. ClickGuard's static lastClickTime is reset by reflection
 * wherever a repeated call would otherwise fall inside its click window.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zalbezo.gp.floats.FloatLayout;
import com.zalbezo.gp.floats.FloatWebLayout;
import com.zalbezo.gp.listener.OnIMCallListener;
import com.zalbezo.gp.ui.HintDialog;
import com.zalbezo.gp.ui.IMActivityV2;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Customer service, the TV dialog and chat window, and the float button with the float parts of
 * starting up and of activation and BBS.
 */
public class ChatJobsTest extends SdkTestBase {
    /**
     * Callback names in arrival order; the list is fresh per test because JUnit builds a new
     * instance for each test method.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Records the IM callbacks as "start", "close" and "little", so a test can compare the whole
     * sequence, for example "[little, close]".
     */
    private final OnIMCallListener listener = new OnIMCallListener() {
        public void onStart() { events.add("start"); }
        public void onClose() { events.add("close"); }
        public void onLittle() { events.add("little"); }
    };

    @Test
    public void customerServiceOpensTheImActivityWithTheToken() throws Exception {
        // The upgrade reply turns the contact switch on before customer service is asked for.
        EyouSDK sdk = startWith("isShowContact", "1");
        reply("/getToken", "{\"status\":\"1\",\"code\":\"100\",\"token\":\"tk\"}");
        sdk.openCustomerService("s1", "r1", "u1");
        // The token request carries the role given to openCustomerService.
        assertEquals("r1", awaitForm("/getToken").get("roleid"));
        Intent[] started = new Intent[1];
        // getNextStartedActivity hands each intent out once, so the loop keeps the one it finds in
        // the array for use after the wait.
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(IMActivityV2.class.getName(), started[0].getComponent().getClassName());
        // The four extras are joined with "|" so that one comparison checks them all.
        assertEquals("s1|r1|u1|tk", started[0].getStringExtra("serverid") + "|" + started[0].getStringExtra("roleid")
                + "|" + started[0].getStringExtra("sdkuid") + "|" + started[0].getStringExtra("token"));

        // setup runs the activity through create, start and resume, after which its dialog holds
        // the page's WebView.
        IMActivityV2 im = Robolectric.buildActivity(IMActivityV2.class, started[0]).setup().get();
        WebView web = web(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The secret query parameter is decrypted with the base class's decrypt and parsed as
        // JSON.
        JSONObject secret = new JSONObject(decrypt(Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("secret")));
        assertEquals("r1|u1|dGs=", secret.getString("roleid") + "|" + secret.getString("uid") + "|" + secret.getString("token"));

        // The page's image pick goes out from the activity and its result comes back to the page.
        Uri[][] picked = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        ShadowActivity.IntentForResult pick = shadowOf(im).getNextStartedActivityForResult();
        // Request code 2 marks the page's image pick.
        assertEquals(2, pick.requestCode);
        // receiveResult hands the picked URI back to the activity as if the picker had returned
        // it.
        shadowOf(im).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://img/7")));
        assertEquals("content://img/7", picked[0][0].toString());

        // callBridge invokes the named method on the object registered as the "android" JavaScript
        // interface, as the page would.
        callBridge(shadowOf(web).getJavascriptInterface("android"), "closeJs");
        // Idling runs the work the bridge posted to the main thread before the finish is checked.
        idle();
        assertTrue(im.isFinishing());
    }

    @Test
    public void customerServiceWithListenerOpensTheImDialog() throws Exception {
        EyouSDK sdk = startWith("isShowContact", "1");
        reply("/getToken", "{\"status\":\"1\",\"code\":\"100\",\"token\":\"tk\"}");
        // With a listener, the chat opens as a dialog over the game's own activity, so results
        // reach it only through sdk.onActivityResult.
        sdk.openCustomerService("s1", "r1", "u1", listener);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = web(dialog.getWindow().getDecorView());
        // The page's image pick comes back through the game's forwarded onActivityResult.
        Uri[][] picked = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        sdk.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://img/8")));
        assertEquals("content://img/8", picked[0][0].toString());
        // A cancelled pick answers the page once; a later cancelled sign-in does not answer it again.
        int[] answers = new int[1];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> answers[0]++, null);
        sdk.onActivityResult(2, Activity.RESULT_CANCELED, new Intent());
        // Request code 9001 is not the pick code, and the pick callback has already been answered
        // by this point.
        sdk.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent());
        assertEquals(1, answers[0]);
        // The page is not told where the player is; one back press walks one page back.
        assertLocationRefused(web);
        shadowOf(web).pushEntryToHistory("https://page/1");
        shadowOf(web).pushEntryToHistory("https://page/2");
        // pressBack comes from the base class.
        pressBack(dialog);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // little hides the dialog without closing it. Only closeJs adds "close", and this path
        // never records "start".
        callBridge(bridge, "little");
        assertFalse(dialog.isShowing());
        callBridge(bridge, "closeJs");
        assertEquals("[little, close]", events.toString());
    }

    @Test
    public void customerServiceNeedsTheSwitchAndRetriesAfterARefusal() throws Exception {
        // Starts with the switch off and a token refusal queued for the first token request.
        EyouSDK sdk = startWith("isShowContact", "0");
        reply("/getToken", "{\"status\":\"0\",\"code\":\"101\"}");
        sdk.openCustomerService("s1", "off", "u1");
        // Writing the switch straight into preferences turns it on without another upgrade reply.
        PrefsUtil.put(activity, "isShowContact", "1");
        // Each try waits out ClickGuard's window; tries while the refused reply is pending do nothing.
        idleUntil(() -> {
            // Zeroing the timestamp on each round makes every try count as a fresh click.
            setStatic(ClickGuard.class, "lastClickTime", 0L);
            sdk.openCustomerService("s1", "on", "u1");
            // Stops once two token requests have gone out: the refused one and a retry.
            return count("/getToken") >= 2;
        });
        // The first recorded token request already carries "on", so the call made while the switch
        // was off sent none.
        assertEquals("on", awaitForm("/getToken", 0).get("roleid"));
        // A refused token opens no IM activity and adds no float window.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(windows(FloatLayout.class).isEmpty());
    }

    @Test
    public void tvDialogAndOneChatWindowThatThePageResizesAndCloses() throws Exception {
        // Initialized without waiting for an upgrade reply, so no contact switch has been set.
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        sdk.showTVDialog(activity, "s1", "r1", "u1");
        Dialog tv = ShadowDialog.getLatestDialog();
        assertTrue(tv.isShowing());
        // The page is the chat of this role; it is not told where the player is and gets the keys
        // other than back.
        WebView page = web(tv.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://chat.gamesdk.example/?secret="));
        assertEquals("r1", new JSONObject(decrypt(Uri.parse(url).getQueryParameter("secret"))).getString("roleid"));
        assertLocationRefused(page);
        assertFalse(tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // The page hidden by its little() or by back shows again with the next showTVDialog.
        callBridge(shadowOf(page).getJavascriptInterface("android"), "little");
        idle();
        sdk.showTVDialog(activity, "s1", "r1", "u1");
        // The same WebView object becomes visible again.
        assertEquals(View.VISIBLE, page.getVisibility());
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // Back on key up leaves the page INVISIBLE.
        assertEquals(View.INVISIBLE, page.getVisibility());
        sdk.showTVDialog(activity, "s1", "r1", "u1");
        assertEquals(View.VISIBLE, page.getVisibility());
        // another role gets its own chat
        sdk.showTVDialog(activity, "s1", "r2", "u1");
        WebView other = web(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotSame(page, other);
        assertEquals("r2", new JSONObject(decrypt(Uri.parse(shadowOf(other).getLastLoadedUrl())
                .getQueryParameter("secret"))).getString("roleid"));

        // Opening the chat twice for one role with a listener still leaves one overlay window.
        sdk.showTVDialog(activity, "s1", "r1", "u1", listener);
        sdk.showTVDialog(activity, "s1", "r1", "u1", listener);
        assertEquals(1, windows(FloatWebLayout.class).size());
        View chat = windows(FloatWebLayout.class).get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) chat.getLayoutParams();
        // The display width is used for the expected window widths below.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Object bridge = shadowOf(web(chat)).getJavascriptInterface("android");
        callBridge(bridge, "little");
        idle();
        // little shrinks the overlay to one pixel wide rather than removing it.
        assertEquals(1, lp.width);
        sdk.showTVDialog(activity, "s1", "r1", "u1", listener);
        // Reopening restores three tenths of the display width, with the integer division done
        // first: a 1080-pixel display gives 108 * 3 = 324.
        assertEquals(width / 10 * 3, lp.width);
        callBridge(bridge, "zoom");
        idle();
        // zoom widens the window to MATCH_PARENT, and mini returns it to the three-tenths width.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width);
        callBridge(bridge, "mini");
        idle();
        assertEquals(width / 10 * 3, lp.width);
        callBridge(bridge, "closeJs");
        // closeJs removes the window at once, with no idle needed.
        assertTrue(windows(FloatWebLayout.class).isEmpty());
        // "start" is recorded once for the three openings before the close.
        assertEquals("[start, little, close]", events.toString());
        sdk.showTVDialog(activity, "s1", "r1", "u1", listener);
        View second = windows(FloatWebLayout.class).get(0);
        // After a close, a new overlay object is created rather than the old one reused.
        assertNotSame(chat, second);
        // the window's own close button lets the next one open too
        second.findViewById(MResource.getIdByName(activity, "id", "close")).performClick();
        assertTrue(windows(FloatWebLayout.class).isEmpty());
        sdk.showTVDialog(activity, "s1", "r1", "u1", listener);
        assertEquals(1, windows(FloatWebLayout.class).size());
    }

    @Test
    public void floatButtonShowsForTheRoleDragsOpensTheChatAndHidesAfterAsking() throws Exception {
        // Storing the switch before initialization lets the float button appear as the SDK starts;
        // startWith then waits for the upgrade reply to store it too.
        PrefsUtil.put(activity, "isShowFloat", "1");
        EyouSDK sdk = startWith("isShowFloat", "1");
        assertEquals(1, windows(FloatLayout.class).size());
        reply("/v2/game/active_info.php", "{\"Status\":\"1\",\"show_ques\":\"0\"}");
        // The role set here is the one the chat page later receives; the six-argument callback is
        // ignored.
        sdk.initEyouServiceInfo(activity, "s9", "r9", "u9", (a, b, c, d, e, f) -> { });
        View button = windows(FloatLayout.class).get(0);

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = lp.x;
        // A press at (10,10) moved to (110,60) is a drag of 100 pixels right and 50 down; only x
        // is asserted.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        idle();
        assertEquals(x + 100, lp.x);
        // The new x is saved as an Integer under "floatBtnX" and read back with an int default.
        assertEquals(lp.x, PrefsUtil.get(activity, "floatBtnX", 0));
        // A drag is not taken as a click, so no chat window opens.
        assertTrue(windows(FloatWebLayout.class).isEmpty());

        button.performClick();
        idle();
        WebView web = web(windows(FloatWebLayout.class).get(0));
        String secret = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("secret");
        assertEquals("r9", new JSONObject(decrypt(secret)).getString("roleid"));

        // A long click asks in a HintDialog: cancel keeps the button, and OK removes it.
        button.performLongClick();
        clickInHint("im_hide_cancel");
        assertEquals(1, windows(FloatLayout.class).size());
        button.performLongClick();
        clickInHint("im_hide_ok");
        assertTrue(windows(FloatLayout.class).isEmpty());

        // a recreated activity shows the button on its own window
        sdk.onDestroy();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        EyouSDK.sdkInitialize(recreated);
        // The window's context identifies which activity the button now belongs to.
        assertSame(recreated, windows(FloatLayout.class).get(0).getContext());
    }

    @Test
    public void chatWindowDraggedSnapsToTheNearerEdge() throws Exception {
        EyouSDK.sdkInitialize(activity).showTVDialog(activity, "s1", "r1", "u1", listener);
        idle();
        View chat = windows(FloatWebLayout.class).get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) chat.getLayoutParams();
        // right is the largest x that keeps the whole window on screen.
        int right = activity.getResources().getDisplayMetrics().widthPixels - chat.getWidth();
        // A 60-pixel drag from the left edge leaves the window nearer the left, so it snaps to 0.
        drag(chat, 20, 60);
        assertEquals(0, lp.x);
        // Dragging past the right edge still ends at right, never beyond it.
        drag(chat, 20, right + 100);
        assertEquals(right, lp.x);
        // a short drag near the right edge stays there too
        drag(chat, chat.getWidth() - 20, 6);
        assertEquals(right, lp.x);
    }

    /**
     * Queues an upgrade reply carrying the one key, starts the SDK and waits until that value is
     * in preferences, so the switch is in force before the test goes on. The "unset" default keeps
     * a missing key from matching.
     */
    private EyouSDK startWith(String key, String value) {
        reply("/v2/game/upgrade.php", "{\"" + key + "\":\"" + value + "\"}");
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        idleUntil(() -> value.equals(PrefsUtil.get(activity, key, "unset")));
        return sdk;
    }

    private static void assertLocationRefused(WebView page) {
        // Starts true, so the check also fails if the prompt never answers.
        boolean[] allowed = {true};
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    /**
     * Drags the window by a finger put down at x inside it and moved right by the given distance,
     * then lets the snap run.
     */
    private void drag(View chat, float x, float distance) {
        // Screen x of the window's left edge before the drag.
        int left = ((WindowManager.LayoutParams) chat.getLayoutParams()).x;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float moved = action == MotionEvent.ACTION_DOWN ? 0 : distance;
            long now = SystemClock.uptimeMillis();
            // The raw point is the window's left edge plus the finger's offset plus the distance
            // moved so far; DOWN uses 0, and MOVE and UP use the whole distance.
            MotionEvent event = MotionEvent.obtain(now, now, action, left + x + moved, 20, 0);
            // Shifting back by left makes getX read as a position inside the window, as a real
            // touch would.
            event.offsetLocation(-left, 0);
            chat.onTouchEvent(event);
        }
        // Advancing the main looper by one second lets a posted or animated snap finish before
        // lp.x is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Collects overlay views added through the activity's window manager, filtered by class; used
     * to count float buttons and chat windows.
     */
    private List<View> windows(Class<?> type) {
        List<View> found = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews()) {
            if (type.isInstance(view)) {
                found.add(view);
            }
        }
        return found;
    }

    private WebView web(View root) {
        // Both the dialogs and the overlays name their WebView "web_molpay", which MResource
        // resolves by name.
        return root.findViewById(MResource.getIdByName(activity, "id", "web_molpay"));
    }

    private void clickInHint(String id) {
        // Expects the newest dialog to be a showing HintDialog, and the click to dismiss it.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof HintDialog && hint.isShowing());
        hint.findViewById(MResource.getIdByName(activity, "id", id)).performClick();
        assertFalse(hint.isShowing());
    }

    /**
     * Sets a private static field by reflection; a missing field fails the test with an
     * AssertionError.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
