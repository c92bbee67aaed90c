/*
 * Holds one activity entry of a record as four strings: what was done, when, who did it and that
 * user's picture URL. Plain getters and setters; it is Serializable, so it can be put in Intent
 * extras.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

/**
 * One entry of a record's activity: who did what, and when.
 */
public class Addon implements Serializable {

    String description;
    /**
     * Kept as the received text; nothing here parses it.
     */
    String createdAt;
    String userName;
    String profilePicUrl;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }
}
