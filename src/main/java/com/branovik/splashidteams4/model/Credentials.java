/*
 * Holds a stored sign-in in memory: the username as text, plus the encrypted password, the Google
 * token and the key as byte arrays. Unlike the other model classes it is not Serializable, so it
 * cannot be put in an Intent as a Serializable extra.
 */
package com.branovik.splashidteams4.model;

/**
 * The signed-in user as stored on the phone: the email, the password and the Google token
 * encrypted, and the wrapped key that unlocks them and the stored data.
 */
public class Credentials {

    String username;
    /**
     * Getters and setters pass the array references straight through without copying, so changing
     * a returned array changes what this object holds.
     */
    byte[] encryptedPassword;
    byte[] googleToken;
    byte[] key;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public byte[] getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(byte[] encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public byte[] getGoogleToken() {
        return googleToken;
    }

    public void setGoogleToken(byte[] googleToken) {
        this.googleToken = googleToken;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }
}
