// Stand-in for the Facebook SDK (not the real one): a "me" Graph API request. There is no
// server, so it answers on the main looper with what the token knows: {"id": user id}, or a
// null object when there is no token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        // Stored but never read, so the answer has only the id; the real SDK sends these with the
        // request.
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = accessToken == null ? null
                : new JSONObject(Collections.singletonMap("id", accessToken.getUserId()));
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
