// Stand-in for the Signal SDK's result (com.signal.sdk.core.SignalResult).
package com.signal.sdk.core;

public class SignalResult {
    private final int errorCode;
    private final String token;

    SignalResult(int errorCode, String token) {
        this.errorCode = errorCode;
        this.token = token;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getToken() {
        return token;
    }
}
