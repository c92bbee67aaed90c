// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
// every field is derived from the email the user typed on the stand-in account screen.
package com.google.android.gms.auth.api.signin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String serverAuthCode;

    GoogleSignInAccount(String account, boolean withEmail, boolean withServerAuthCode) {
        id = Long.toString(UUID.nameUUIDFromBytes(account.toLowerCase().getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE);
        email = withEmail ? account : null;
        int at = account.indexOf('@');
        // Real accounts give the profile's display name, which can be null; this stub always gives
        // the email's part before '@', or the whole typed text.
        displayName = at > 0 ? account.substring(0, at) : account;
        serverAuthCode = withServerAuthCode ? "code-" + account : null;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
