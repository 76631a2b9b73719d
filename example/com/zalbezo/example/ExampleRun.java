/*
 * A Robolectric test that drives the example game end to end. It points the SDK's three stored
 * server URLs at a local PlatformServer and builds the activity. It then pumps the main looper
 * until the SDK has chosen a base URL and stored its upgrade switches. After that it acts as the
 * player, tapping views by resource name inside the topmost dialog that holds them and waiting for
 * loginResult. The seen list is shared by tap and printNewDialogs, so each dialog's visible texts
 * are logged once, when it first appears.
 */
package com.zalbezo.example;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's run: the stand-in platform server starts, the SDK's server URLs (the
 * preferences urllist0..2 it reads first) are set to it, and the example game runs under
 * Robolectric while this prints what the SDK did. The player then registers an account on the
 * login screens and logs in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Dialogs already printed; printNewDialogs adds to it so no dialog is reported twice.
     */
    private final List<Dialog> seen = new ArrayList<>();

    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer();
        server.start();
        // All three urllist keys get the same URL, so whichever one the SDK tries first reaches
        // the local server.
        for (int i = 0; i < 3; i++) {
            PrefsUtil.put(RuntimeEnvironment.getApplication(), "urllist" + i, server.url());
        }
        print("stand-in platform server at " + server.url());

        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        ExampleGameActivity activity = game.get();
        // getBaseUrl stays null until a server has answered, so this waits for the SDK's server
        // choice.
        idleUntil(() -> AppConfig.getInstance(activity).getBaseUrl() != null);
        print("server chosen: " + AppConfig.getInstance(activity).getBaseUrl());
        // isShowContact is the sign that the upgrade reply was stored: the wait ends once it
        // differs from the empty default.
        idleUntil(() -> !"".equals(PrefsUtil.get(activity, "isShowContact", "")));
        StringBuilder switches = new StringBuilder("upgrade switches stored:");
        for (String key : new String[]{"isShowFloat", "isShowContact", "isShowCafe", "isShowBBS", "isShowNavBBS"}) {
            switches.append(' ').append(key).append('=').append(PrefsUtil.get(activity, key, ""));
        }
        print(switches.toString());
        printNewDialogs();

        print("player: account login, then register with the fast-register fill and no email");
        // Each tap idles the looper first, so dialogs opened by the previous step are showing
        // before the view is looked up.
        tap(activity, "eyou_select_layout");
        tap(activity, "tv_register");
        tap(activity, "btn_registfast");
        tap(activity, "match_confirm_tv");
        tap(activity, "btn_regist");
        tap(activity, "positiveButton");
        idleUntil(() -> activity.loginResult != null);
        print("login result: " + activity.loginResult);

        game.pause().stop().destroy();
        server.stop();
    }

    /**
     * Clicks the view with the given id name in the newest dialog that is still showing and
     * contains it. If no dialog has it, nothing is clicked, and a later idleUntil times out.
     */
    private void tap(ExampleGameActivity activity, String idName) {
        shadowOf(Looper.getMainLooper()).idle();
        int id = MResource.getIdByName(activity, "id", idName);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched newest first, so an id that an older dialog underneath also has is not clicked
        // there.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                shown.get(i).findViewById(id).performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        printNewDialogs();
    }

    private void printNewDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!seen.contains(dialog)) {
                seen.add(dialog);
                List<String> texts = new ArrayList<>();
                // Starting at the decor view includes titles and buttons, not just the content
                // area.
                collectTexts(dialog.getWindow().getDecorView(), texts);
                print("dialog shown: " + texts);
            }
        }
    }

    /**
     * Depth-first, so texts come in layout order; hidden and empty TextViews are skipped, and
     * buttons count since they are TextViews.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Polls the condition, idling the main looper between checks so posted callbacks run, and
     * gives up after 15 seconds with an AssertionError. A condition already true on entry returns
     * at once, without idling.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the SDK did not get there in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads, such as network replies, make progress
            // before the next check.
            Thread.sleep(10);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
