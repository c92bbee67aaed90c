// Stand-in for Google Sign-In's GoogleSignInApi (com.google.android.gms.auth.api.signin.GoogleSignInApi,
// reached as Auth.GoogleSignInApi): the sign-in intent opens StandInAccountActivity, where the user
// types the account; sign-out and revoke forget the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    static final String EXTRA_REQUEST_SERVER_AUTH_CODE = "requestServerAuthCode";
    static final String EXTRA_ACCOUNT = "account";
    static final String EXTRA_STATUS = "status";
    static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(client.getContext(), StandInAccountActivity.class)
                .putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail)
                .putExtra(EXTRA_REQUEST_SERVER_AUTH_CODE, options.requestServerAuthCode);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS)) return null;
        String account = data.getStringExtra(EXTRA_ACCOUNT);
        if (data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED) != 0 || account == null) return new GoogleSignInResult(null);
        return new GoogleSignInResult(new GoogleSignInAccount(account,
                data.getBooleanExtra(EXTRA_REQUEST_EMAIL, false),
                data.getBooleanExtra(EXTRA_REQUEST_SERVER_AUTH_CODE, false)));
    }

    /**
     * This ignores the client and always reports status code 0, unlike Play services, which signs
     * out through the client's connection and can fail.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        StandInAccountActivity.signedInAccount = null;
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        StandInAccountActivity.signedInAccount = null;
        return new PendingResult<Status>(new Status(0));
    }
}
