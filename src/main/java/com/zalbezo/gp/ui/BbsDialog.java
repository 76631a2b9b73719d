/*
 * Shows a web page dialog for the role and adds a button that hides it for the rest of the day.
 * The button stores the next local midnight in preferences under "dayClosetime" and closes the
 * page.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.view.View;

import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import java.util.Calendar;

/**
 * The game's BBS page, shown after role activation. "Not again today" keeps it closed until the
 * next local midnight: EyouSDK opens it only while the clock is past "dayClosetime".
 */
public class BbsDialog {
    /**
     * Base address handed to SecretWebPage along with the role values.
     */
    private static final String BBS_URL = "https://kractivity.zalbezo.com/bbs?secret=";

    /**
     * ctype and ctext go into the page's secret as "ctype" and "Ctext".
     */
    public BbsDialog(final Activity activity, String serverId, String roleId, String uid, String ctype, String ctext) {
        // SecretWebPage gets the layout name, address and role values; this class only wires the
        // bbs_not_today button on its dialog.
        final SecretWebPage page = new SecretWebPage(activity, "dialog_bbs", BBS_URL, serverId, roleId, uid, ctype, ctext);
        page.dialog.findViewById(MResource.getIdByName(activity, "id", "bbs_not_today"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored as epoch milliseconds in a Long.
                        PrefsUtil.put(activity, "dayClosetime", nextMidnight());
                        page.close();
                    }
                });
    }

    /**
     * At 23:30 on the 5th, adding a day gives the 6th at 23:30, and zeroing the time gives the 6th
     * at 00:00, thirty minutes ahead; on 31 January the add rolls over to 1 February.
     */
    private static Long nextMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
