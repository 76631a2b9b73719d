/*
 * Tests the phone-binding flow against the local server: the bind-status check, the bind dialog
 * with its country picker, the code request and the bind, and the order of the country list. Each
 * test starts the SDK with start() and queues JSON answers per path with reply(). It drives views
 * looked up by resource name through view(), then checks two things: what the listeners appended
 * to heard, and the form fields the SDK posted. The heard list belongs to the test instance, so
 * its indexes count only the callbacks of the running test.
 */
package com.zalbezo.gp;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.ctool.CountryAdapter;
import com.zalbezo.gp.ctool.CountryComparator;
import com.zalbezo.gp.ctool.CountryItem;
import com.zalbezo.gp.listener.CountrySelectListener;
import com.zalbezo.gp.listener.OnBindPhoneListener;
import com.zalbezo.gp.listener.OnCheckBindPhoneListener;
import com.zalbezo.gp.ui.CountryDialog;
import com.zalbezo.gp.utils.MResource;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneBindingTest extends SdkTestBase {
    /**
     * The dispatcher matches these exactly against the request's encoded path, so they must equal
     * the paths the SDK posts to.
     */
    private static final String CHECK = "/v2/phone/check_bind.php";
    private static final String SEND = "/v2/phone/send_code.php";
    private static final String BIND = "/v2/phone/bind.php";

    /**
     * Listener callbacks append here in arrival order; tests wait on its size to know an
     * asynchronous reply has been handled.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Waits until AppConfig has a base URL, so that later calls have a server to go to.
     */
    private EyouSDK start() {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        idleUntil(() -> AppConfig.getInstance(activity).getBaseUrl() != null);
        return sdk;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Dialog dialog, String id) {
        // The id is resolved by name through MResource at run time; the cast is unchecked, so a
        // wrong view type fails as a ClassCastException where the caller assigns it.
        return (T) dialog.findViewById(MResource.getIdByName(activity, "id", id));
    }

    @Test
    public void checkReportsWhatTheServerAnswers() {
        EyouSDK sdk = start();
        OnCheckBindPhoneListener listener = new OnCheckBindPhoneListener() {
            public void bind() { heard.add("bind"); }
            public void unbind() { heard.add("unbind"); }
            public void error() { heard.add("error"); }
        };
        // Each row is a reply and the callback it must produce: status "1" gives unbind, status
        // "0" with code "109" gives bind, and status "0" with code "102" gives error.
        String[][] cases = {{"{\"status\":\"1\",\"code\":\"100\"}", "unbind"},
                {"{\"status\":\"0\",\"code\":\"109\"}", "bind"}, {"{\"status\":\"0\",\"code\":\"102\"}", "error"}};
        for (int i = 0; i < cases.length; i++) {
            // The reply is replaced before each call, so the i-th request gets the i-th answer.
            reply(CHECK, cases[i][0]);
            sdk.checkbindphone(activity, "s1", "r1", "u7", listener);
            // Copied to a final local so the lambda can capture it; waiting for size > n makes
            // sure the i-th callback arrived before it is read.
            final int n = i;
            idleUntil(() -> heard.size() > n);
            assertEquals(cases[i][1], heard.get(i));
        }
        // All three checks post the same fields, so only the first request is read.
        Map<String, String> form = awaitForm(CHECK);
        assertEquals("s1|r1|u7", form.get("serverid") + "|" + form.get("roleid") + "|" + form.get("uid"));
    }

    @Test
    public void bindDialogPicksCountryGetsCodeAndBinds() {
        EyouSDK sdk = start();
        reply(SEND, "{\"Status\":\"1\",\"token\":\"tk\"}");
        // The first bind answer is a failure, so the dialog must stay open and the confirm be
        // tried again later.
        reply(BIND, "{\"Status\":\"0\",\"Code\":\"105\",\"info\":\"wrong code\"}");
        sdk.showbindphone(activity, "s1", "r1", "u7", new OnBindPhoneListener() {
            public void success(String code) { heard.add("success " + code); }
            public void faile(String code, String info) { heard.add("faile " + code + " " + info); }
        });
        // Kept here because later getLatestDialog calls return the country picker instead of the
        // bind dialog.
        Dialog bind = ShadowDialog.getLatestDialog();
        TextView area = view(bind, "phone_tv_area");

        // from the list: the header is row 0, the first country (澳门, under A) row 1
        area.performClick();
        ListView list = view(ShadowDialog.getLatestDialog(), "country_lv_list");
        // Position 1 skips the header row; the id comes from the same adapter so the click carries
        // a consistent position and id.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals("+853", area.getText().toString());
        // from a quick-pick row (韩国 82)
        area.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Lets the picker finish its pending work so the list has laid-out rows to touch.
        idle();
        // the header's title is no country: a tap on it picks nothing
        ListView rows = view(picker, "country_lv_list");
        // A down then up at (10, 5) lands near the top of the list, on the header.
        touch(rows, MotionEvent.ACTION_DOWN, 10, 5);
        touch(rows, MotionEvent.ACTION_UP, 10, 5);
        // Advancing a second lets any delayed click or dismissal run; the picker still showing
        // proves nothing was picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(picker.isShowing());
        // The quick-pick entry sits in the header, apart from the list rows.
        view(picker, "country_name1").performClick();
        assertEquals("+82", area.getText().toString());
        // cancelling keeps the code
        area.performClick();
        // The picker's back button closes it without a selection.
        view(ShadowDialog.getLatestDialog(), "im_are_back").performClick();
        assertEquals("+82", area.getText().toString());

        // an empty phone number is refused before anything is sent
        ((EditText) view(bind, "phone_et_code")).setText("1234");
        view(bind, "phone_tv_getcode").performClick();
        view(bind, "phone_tv_confirm").performClick();
        // The toast text is read from resources by name, so the test does not depend on its
        // wording.
        assertEquals(activity.getString(MResource.getIdByName(activity, "string", "phone_fill_number")),
                ShadowToast.getTextOfLatestToast());

        ((EditText) view(bind, "phone_et_number")).setText("01012345678");
        view(bind, "phone_tv_getcode").performClick();
        // The area goes out without its '+': "+82" is posted as "82", and the number is sent as
        // typed, with its leading zero.
        assertEquals("82|01012345678|u7", join(awaitForm(SEND), "area", "phone", "uid"));
        // Waits until the send-code answer has been logged, so its token "tk" is in place before
        // confirm is pressed.
        idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("getPhonecode response")));

        // Confirm posts the token from the send-code reply together with the typed code.
        view(bind, "phone_tv_confirm").performClick();
        idleUntil(() -> heard.size() == 1);
        // Code and info from the failing reply reach faile unchanged.
        assertEquals("faile 105 wrong code", heard.get(0));
        assertTrue(bind.isShowing());
        assertEquals("tk|1234|82|01012345678|s1|r1",
                join(awaitForm(BIND), "token", "code", "area", "phone", "serverid", "roleid"));

        // Replacing the reply for the same path answers the retry with success.
        reply(BIND, "{\"Status\":\"1\",\"Code\":\"200\"}");
        view(bind, "phone_tv_confirm").performClick();
        idleUntil(() -> heard.size() == 2);
        assertEquals("success 200", heard.get(1));
        assertFalse(bind.isShowing());
        // Only the second getcode press reached the server, while both confirms posted.
        assertEquals(1, count(SEND));
        assertEquals(2, count(BIND));
    }

    @Test
    public void countryListIsSortedByPinyinLetter() {
        // Creating the dialog shows it; the listener does nothing because only the list is
        // checked.
        new CountryDialog(activity, new CountrySelectListener() {
            public void onCountrySelected(String countryNumber, String countryName) { }
            public void onCancel() { }
        });
        ListView list = view(ShadowDialog.getLatestDialog(), "country_lv_list");
        // The list has a header, so ListView wraps the adapter in a HeaderViewListAdapter; it is
        // unwrapped so positions here start at the first country, not the header.
        CountryAdapter adapter = (CountryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        String letters = "";
        for (int i = 0; i < adapter.getCount(); i++) {
            CountryItem item = (CountryItem) adapter.getItem(i);
            // Spot-checks one entry: its pinyin is lower case with no spaces or tones, and its
            // sort letter is the upper-case first letter.
            if (item.name.equals("中国")) {
                assertEquals("zhongguo Z", item.pinyin + " " + item.sortLetter);
            }
            letters += item.sortLetter;
        }
        // One letter per country in adapter order, grouped and rising, which also pins the list at
        // 32 entries (3 A, 1 B, … 5 Y, 1 Z).
        assertEquals("AAABDEFFHHJJMMMMRRSTTTXXXXYYYYYZ", letters);
        // the first of each letter carries the letter header, the next ones don't
        assertEquals(View.VISIBLE, adapter.getView(0, null, list).findViewById(
                MResource.getIdByName(activity, "id", "country_item_letter")).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(
                MResource.getIdByName(activity, "id", "country_item_letter")).getVisibility());

        List<CountryItem> items = new ArrayList<>();
        // Two non-letter values against two letters: the asserts put A and B first and null third,
        // which leaves "#" last.
        for (String letter : Arrays.asList(null, "#", "B", "A")) {
            CountryItem item = new CountryItem("x", "1", "");
            item.sortLetter = letter;
            items.add(item);
        }
        Collections.sort(items, new CountryComparator());
        assertEquals("A", items.get(0).sortLetter);
        assertEquals("B", items.get(1).sortLetter);
        assertNull(items.get(2).sortLetter);
    }

    /**
     * Joins the named fields with "|" in argument order, and a missing field shows as "null"; for
     * example area=82, phone=01012345678 and uid=u7 give "82|01012345678|u7".
     */
    private static String join(Map<String, String> form, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(sb.length() > 0 ? "|" : "").append(form.get(key));
        }
        return sb.toString();
    }
}
