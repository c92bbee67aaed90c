// Stand-in for the Intercom Android SDK's UserAttributes (io.intercom.android.sdk.UserAttributes).
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    final Map<String, Object> customAttributes;

    UserAttributes(Map<String, Object> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public static class Builder {
        private final Map<String, Object> customAttributes = new HashMap<String, Object>();

        public Builder withCustomAttributes(Map<String, Object> attributes) {
            customAttributes.putAll(attributes);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(new HashMap<String, Object>(customAttributes));
        }
    }
}
