// Stand-in for Google Play services sign-in (not the real SDK): which account fields the
// sign-in screen is asked for.
package com.google.android.gms.auth.api.signin;

/**
 * Only the id and email flags are kept, so this games default asks for neither; the real default
 * carries the games sign-in scope.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(false, false);

    final boolean idRequested;
    final boolean emailRequested;

    private GoogleSignInOptions(boolean idRequested, boolean emailRequested) {
        this.idRequested = idRequested;
        this.emailRequested = emailRequested;
    }

    public static final class Builder {
        private boolean idRequested;
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            idRequested = options.idRequested;
            emailRequested = options.emailRequested;
        }

        public Builder requestId() {
            idRequested = true;
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idRequested, emailRequested);
        }
    }
}
