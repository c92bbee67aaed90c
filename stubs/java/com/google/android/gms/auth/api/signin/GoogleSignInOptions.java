// Stand-in for Google Sign-In's GoogleSignInOptions (com.google.android.gms.auth.api.signin.GoogleSignInOptions):
// records which account fields the app asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);

    final boolean requestEmail;
    final boolean requestServerAuthCode;

    GoogleSignInOptions(boolean requestEmail, boolean requestServerAuthCode) {
        this.requestEmail = requestEmail;
        this.requestServerAuthCode = requestServerAuthCode;
    }

    public static final class Builder {
        private boolean requestEmail;
        private boolean requestServerAuthCode;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            requestServerAuthCode = options.requestServerAuthCode;
        }

        /**
         * The server client ID is ignored here, whereas Play services records it and issues the
         * auth code for that client.
         */
        public Builder requestServerAuthCode(String serverClientId) {
            requestServerAuthCode = true;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, requestServerAuthCode);
        }
    }
}
