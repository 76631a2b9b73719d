// Stand-in for Google Play services sign-in (not the real SDK): builds the Intent that opens
// the sign-in screen (ACTION_SIGN_IN, with the requested fields as boolean extras) and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_REQUEST_ID = "com.google.android.gms.auth.api.signin.REQUEST_ID";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.api.signin.REQUEST_EMAIL";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_REQUEST_ID, options.idRequested)
                .putExtra(EXTRA_REQUEST_EMAIL, options.emailRequested);
    }

    public Task<Void> signOut() {
        // Clears nothing, as no account is kept here; the real client forgets the signed-in
        // account.
        return new Task<>(true, null);
    }
}
