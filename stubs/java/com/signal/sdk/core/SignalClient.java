// Stand-in for the Signal SDK's client (com.signal.sdk.core.SignalClient): requestToken makes a random
// token on the device and sends it back through the app's redirect URI (ACTION_VIEW, query parameter
// "token"); parseResult accepts only a token this process issued.
package com.signal.sdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SignalClient {
    private static final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());
    private static final SecureRandom random = new SecureRandom();

    private final Context context;

    private SignalClient(Context context) {
        this.context = context;
    }

    public static SignalClient getInstance(Context context) throws SignalException {
        if (context == null) throw new SignalException("No context");
        return new SignalClient(context);
    }

    public boolean isAvailable() {
        return true;
    }

    public void requestToken(String redirectUri) throws SignalException {
        if (redirectUri == null || redirectUri.isEmpty()) throw new SignalException("No redirect URI");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        issued.add(token.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(redirectUri).buildUpon().appendQueryParameter("token", token.toString()).build());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new SignalException("Nothing handles " + redirectUri);
        }
    }

    public SignalResult parseResult(Uri uri) throws SignalException {
        String token = uri.isOpaque() ? null : uri.getQueryParameter("token");
        if (token == null || token.isEmpty()) throw new SignalException("No token in " + uri);
        if (!issued.contains(token)) throw new SignalException("Unknown token");
        return new SignalResult(0, token);
    }
}
