// Stand-in for the Signal SDK's exception (com.signal.sdk.core.SignalException).
package com.signal.sdk.core;

public class SignalException extends Exception {
    public SignalException(String message) {
        super(message);
    }
}
