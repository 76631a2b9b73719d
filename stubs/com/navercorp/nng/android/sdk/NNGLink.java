// Stand-in for Naver's NNG SDK (not the real one): remembers the lounge id from initModule and
// opens that lounge's web page with a VIEW intent in startHome.
package com.navercorp.nng.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class NNGLink {
    private static String loungeId;

    private NNGLink() {
    }

    /**
     * The client id and secret are ignored in this stub; the NNG SDK uses them for Naver login.
     */
    public static void initModule(Activity activity, String loungeId, String clientId, String clientSecret) {
        NNGLink.loungeId = loungeId;
    }

    /** Throws IllegalStateException before initModule. */
    public static void startHome(Activity activity) {
        if (loungeId == null) {
            throw new IllegalStateException("NNGLink.initModule has not been called");
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.naver.com/lounge/" + Uri.encode(loungeId))));
    }
}
