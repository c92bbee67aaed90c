/*
 * Receives the outcome of a fingerprint check as failure or success.
 */
package com.branovik.splashidteams4.screens;

public interface AuthCallback {

    void onAuthFailed();

    void onAuthSucceeded();
}
