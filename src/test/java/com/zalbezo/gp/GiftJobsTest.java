/*
 * Exercises the gift dialog's like, share and invite pages, and the web gift pages, under
 * Robolectric. Server replies are queued by path, and the forms sent are read back with awaitForm.
 * startSdk returns once the upgrade request has gone out, and openGift waits until the dialog's
 * pager has its adapter, so the pages exist before any tab is clicked. Facebook share and
 * game-request results are fed in through sdk.onActivityResult, as the game would forward them.
 * clearClickGuard zeroes ClickGuard's timestamp before any second open, which would otherwise fall
 * inside its click window.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.ui.UIInviteLayout;
import com.zalbezo.gp.ui.UILikeLayout;
import com.zalbezo.gp.ui.UIShareLayout;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiftJobsTest extends SdkTestBase {
    private static final String SHARE = "/v2/feature/share.php";
    private static final String GIFT_INFO = "/v2/feature/gift_info.php";
    /**
     * Set by startSdk; each test gets its own.
     */
    private EyouSDK sdk;

    private EyouSDK startSdk() {
        sdk = EyouSDK.sdkInitialize(activity);
        awaitForm("/v2/game/upgrade.php");
        return sdk;
    }

    private Dialog openGift() {
        sdk.startForGift(activity, "s1", "r1", "u1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls until the pager has an adapter, since before that it holds no pages.
        idleUntil(() -> pager(dialog).getAdapter() != null);
        return dialog;
    }

    private ViewPager pager(Dialog dialog) {
        return view(dialog, "viewpager_gift");
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Dialog dialog, String id) {
        return (T) dialog.findViewById(MResource.getIdByName(activity, "id", id));
    }

    private String text(String name) {
        return activity.getString(MResource.getIdByName(activity, "string", name));
    }

    /**
     * Drawables loaded from one resource share a ConstantState, so comparing them by identity
     * tells which resource is the background.
     */
    private boolean hasBackground(View v, String drawable) {
        return v.getBackground().getConstantState()
                == activity.getDrawable(MResource.getIdByName(activity, "drawable", drawable)).getConstantState();
    }

    private static void clearClickGuard() throws Exception {
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // The target is null because the field is static.
        last.setLong(null, 0);
    }

    @Test
    public void giftDialogHasThreePagesSwitchedByTabsInBothForms() throws Exception {
        // "Share":"2" is what badges the share tab later in this test.
        reply(GIFT_INFO, "{\"Status\":\"1\",\"Share\":\"2\"}");
        startSdk();
        Dialog dialog = openGift();
        ViewPager pager = pager(dialog);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof UILikeLayout);
        view(dialog, "btn_share").performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(0) instanceof UIShareLayout);
        // Each tab click swaps the button backgrounds: the chosen tab shows its click drawable and
        // the others their normal one.
        assertTrue(hasBackground(view(dialog, "btn_share"), "share_gift_click"));
        assertTrue(hasBackground(view(dialog, "btn_like"), "like_gift_normal"));
        view(dialog, "btn_invite").performClick();
        assertTrue(pager.getChildAt(0) instanceof UIInviteLayout);
        assertTrue(hasBackground(view(dialog, "btn_invite"), "invite_gift_click"));
        assertTrue(hasBackground(view(dialog, "btn_share"), "share_gift_normal"));
        // the four-argument form asks for the gift info and badges the share tab from it
        idleUntil(() -> view(dialog, "img_new_share").getVisibility() == View.VISIBLE);
        view(dialog, "btn_cancel").performClick();
        assertFalse(dialog.isShowing());

        // the five-argument form badges from the stored flags and passes its text on
        PrefsUtil.putString(activity, "fbinvite", "1");
        clearClickGuard();
        sdk.startForGift(activity, "s1", "r1", "u1", "chat");
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        assertEquals(View.VISIBLE, view(second, "img_new_invite").getVisibility());
        // The second share request carries the extra text as "Ctext".
        assertEquals("chat", awaitForm(SHARE, 1).get("Ctext"));
    }

    @Test
    public void sharePageSharesReportsAndFollowsTheClaim() throws Exception {
        // With this reply the page offers sending, as the button text checked below shows.
        reply(SHARE, "{\"Status\":\"2\",\"isend\":\"0\",\"id\":\"7\",\"sharelink\":\"https://fb.example/e\","
                + "\"shareExplain\":\"Share to win\"}");
        startSdk();
        Dialog dialog = openGift();
        view(dialog, "btn_share").performClick();
        TextView button = view(dialog, "img_gift_has_sended");
        idleUntil(() -> text("share_gift_send").equals(button.getText().toString()));
        assertEquals("u1", awaitForm(SHARE).get("uid"));

        view(dialog, "img_activite_direction").performClick();
        Dialog explain = ShadowDialog.getLatestDialog();
        assertEquals("Share to win", ((TextView) view(explain, "txt_share_direction")).getText().toString());
        view(explain, "btn_share_direction_close").performClick();
        assertFalse(explain.isShowing());

        // Sending opens the Facebook share dialog for the sharelink, with ShareDialog's request
        // code.
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShareDialog.REQUEST_CODE_SHARE, started.requestCode);
        assertEquals(Uri.parse("https://fb.example/e"), started.intent.getData());
        // The reply for the report is queued before the result is fed in, so the report request
        // receives it.
        reply(SHARE, "{\"Status\":\"2\",\"isend\":\"1\",\"id\":\"7\"}");
        sdk.onActivityResult(ShareDialog.REQUEST_CODE_SHARE, Activity.RESULT_OK,
                new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"));
        // Index 1 is the report, the second share request. It sets sendpack to "1" and names the
        // event id from the first reply as shareid.
        Map<String, String> report = awaitForm(SHARE, 1);
        assertEquals("1", report.get("sendpack"));
        assertEquals("7", report.get("shareid"));
        idleUntil(() -> text("share_gift_hadsend").equals(button.getText().toString()));
        assertTrue(hasBackground(button, "gift_has_sended"));
    }

    @Test
    public void sharePageShowsNoEventAndTheServersRefusal() throws Exception {
        startSdk();
        // Queued after startSdk, so it answers the share request made when the gift dialog opens.
        reply(SHARE, "{\"Status\":\"1\"}");
        Dialog dialog = openGift();
        // Status 1 toasts has_no_share_event, and the explain dialog shows the same text.
        idleUntil(() -> text("has_no_share_event").equals(ShadowToast.getTextOfLatestToast()));
        view(dialog, "btn_share").performClick();
        view(dialog, "img_activite_direction").performClick();
        assertEquals(text("has_no_share_event"),
                ((TextView) view(ShadowDialog.getLatestDialog(), "txt_share_direction")).getText().toString());

        // Status 0 shows the reply's Code text as the toast.
        reply(SHARE, "{\"Status\":\"0\",\"Code\":\"Event closed\"}");
        clearClickGuard();
        openGift();
        idleUntil(() -> "Event closed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void invitePageSendsAGameRequestAndShowsTheOutcome() throws Exception {
        startSdk();
        Dialog dialog = openGift();
        view(dialog, "btn_invite").performClick();
        view(dialog, "btn_invite_friends").performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameRequestDialog.REQUEST_CODE_GAME_REQUEST, started.requestCode);
        assertEquals("Come and play with me", started.intent.getStringExtra(GameRequestDialog.EXTRA_MESSAGE));

        TextView result = view(dialog, "txt_invite_result");
        // Two recipients produce "Request sent to 2 friends."
        sdk.onActivityResult(GameRequestDialog.REQUEST_CODE_GAME_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "q1")
                .putStringArrayListExtra(GameRequestDialog.EXTRA_REQUEST_RECIPIENTS,
                        new ArrayList<>(Arrays.asList("f1", "f2"))));
        assertEquals("Request sent to 2 friends.", result.getText().toString());
        // A cancel with no intent shows invite_gift_cancelled.
        sdk.onActivityResult(GameRequestDialog.REQUEST_CODE_GAME_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(text("invite_gift_cancelled"), result.getText().toString());
        // RESULT_OK without a request id is reported as a failure.
        sdk.onActivityResult(GameRequestDialog.REQUEST_CODE_GAME_REQUEST, Activity.RESULT_OK, new Intent());
        assertTrue(result.getText().toString().startsWith("Invitation failed: "));
    }

    @Test
    public void likePageOpensTheLinkAndClearsIsLiked() {
        // Status 2 carries the like link that the button opens.
        reply(GIFT_INFO, "{\"Status\":\"2\",\"Likelink\":\"https://facebook.example/game\"}");
        startSdk();
        Dialog dialog = openGift();
        // Right after the dialog opens, the stored FB action flag reads as done.
        assertTrue(ServerApi.getInstance().isFbActionDone(activity));
        View like = view(dialog, "btn_like_page");
        // The like button is enabled only after the reply has been handled.
        idleUntil(like::isEnabled);
        like.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://facebook.example/game"), opened.getData());
        // The default "1" makes the check fail unless "0" was really written.
        assertEquals("0", PrefsUtil.getString(activity, "isLiked", "1"));
        assertFalse(ServerApi.getInstance().isFbActionDone(activity));
    }

    @Test
    public void webGiftPagesLoadTheSecretAndCloseFromThePage() throws Exception {
        startSdk();
        // Expected URL prefixes for morePay, GiftActivity and showKRGift, in that order; the first
        // two share one.
        String[] urls = {"https://kractivity.zalbezo.com/center?secret=",
                "https://kractivity.zalbezo.com/center?secret=", "https://activity.gamesdk.example/kr/?secret="};
        for (int i = 0; i < 3; i++) {
            clearClickGuard();
            if (i == 0) {
                sdk.morePay(activity, "s1", "r1", "u1", "sku");
            } else if (i == 1) {
                sdk.GiftActivity(activity, "s1", "r1", "u1", "sku");
            } else {
                sdk.showKRGift(activity, "s1", "r1", "u1", "name");
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView web = view(dialog, "web_molpay");
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(urls[i]));
            JSONObject secret = new JSONObject(decrypt(
                    URLDecoder.decode(url.substring(urls[i].length()), StandardCharsets.UTF_8)));
            assertEquals(AppConfig.getInstance(activity).gameId, secret.getString("gameid"));
            assertEquals("s1", secret.getString("serverid"));
            assertEquals("r1", secret.getString("roleid"));
            assertEquals("u1", secret.getString("uid"));

            // Calling morePay while a gift page is open shows no new dialog.
            sdk.morePay(activity, "s1", "r1", "u1", "sku");
            assertSame(dialog, ShadowDialog.getLatestDialog());
            // one back press walks one page back
            shadowOf(web).pushEntryToHistory("https://page/1");
            shadowOf(web).pushEntryToHistory("https://page/2");
            // Back with history goes one page back and keeps the dialog open.
            pressBack(dialog);
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertTrue(dialog.isShowing());
            // closeJs from the page dismisses the dialog at once.
            callBridge(shadowOf(web).getJavascriptInterface("android"), "closeJs");
            assertFalse(dialog.isShowing());
        }
    }
}
