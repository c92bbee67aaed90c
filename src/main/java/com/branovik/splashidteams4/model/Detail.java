package com.branovik.splashidteams4.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Profile-style result. Verified and hidden default to false, and the name and alias fields start
 * null until set.
 */
public class Detail extends ApiResult implements Serializable {

    String ownerId;
    String ownerName;
    String ownerEmail;
    String avatar;
    String website;
    String bio;
    String location;
    Organization config;
    ArrayList<Item> history;
    String zone;
    String mode;
    boolean verified = false;
    /**
     * Score is kept as text, so numeric use needs parsing. Its default is "0", not null.
     */
    String score = "0";
    boolean hidden = false;
    String nickname = null;
    String surname = null;
    String initials = null;
    String alias = null;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Returns the stored Organization itself, not a copy.
     */
    public Organization getConfig() {
        return config;
    }

    /**
     * Returns the stored list itself, so callers edit the same list this object holds.
     */
    public ArrayList<Item> getHistory() {
        return history;
    }

    /**
     * Keeps the caller's list reference, so later changes to it show here.
     */
    public void setHistory(ArrayList<Item> history) {
        this.history = history;
    }

    public void setConfig(Organization config) {
        this.config = config;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = ownerEmail;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
}
