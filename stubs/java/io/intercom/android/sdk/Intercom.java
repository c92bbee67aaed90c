// Stand-in for the Intercom Android SDK (io.intercom.android.sdk.Intercom): keeps the app id, the
// registered user and the user's attributes in memory; sends nothing.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {
    private static Intercom client;

    final String apiKey;
    final String appId;
    String userId;
    final Map<String, Object> attributes = new HashMap<String, Object>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /**
     * The application argument is ignored here, whereas the Intercom SDK uses it to set up its
     * client.
     */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Intercom.initialize was not called");
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        attributes.clear();
    }

    public synchronized void updateUser(UserAttributes userAttributes) {
        attributes.putAll(userAttributes.customAttributes);
    }

    public synchronized void logout() {
        userId = null;
        attributes.clear();
    }
}
