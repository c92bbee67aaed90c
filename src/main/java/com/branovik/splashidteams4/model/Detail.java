/*
 * Serializable API result with a user's profile: identity, contact details, organization, teams,
 * zone, score and two-factor state. Setters store what they are given without checks. ownerEmail,
 * bio, location and mode can be set but have no getter in this class.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Profile-style result. Verified and twoFactorRequired default to false, and the two-factor, phone
 * and picture fields start null until set.
 */
public class Detail extends ApiResult implements Serializable {

    String userId;
    String email;
    String ownerEmail;
    String avatar;
    String name;
    String bio;
    String location;
    Organization organization;
    /**
     * Null until setTeams. The setter and getter hand over the same list object, so changes made
     * through getTeams show up in this Detail.
     */
    ArrayList<Item> teams;
    String zone;
    String mode;
    boolean verified = false;
    /**
     * Kept as text, and reads "0" until setScore is called.
     */
    String score = "0";
    boolean twoFactorRequired = false;
    String twoFactorType = null;
    String twoFactorToken = null;
    String cellPhone = null;
    String profilePicUrl = null;

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getTwoFactorToken() {
        return twoFactorToken;
    }

    public void setTwoFactorToken(String twoFactorToken) {
        this.twoFactorToken = twoFactorToken;
    }

    public String getTwoFactorType() {
        return twoFactorType;
    }

    public void setTwoFactorType(String twoFactorType) {
        this.twoFactorType = twoFactorType;
    }

    public boolean isTwoFactorRequired() {
        return twoFactorRequired;
    }

    public void setTwoFactorRequired(boolean twoFactorRequired) {
        this.twoFactorRequired = twoFactorRequired;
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
     * Null until setOrganization is called.
     */
    public Organization getOrganization() {
        return organization;
    }

    public ArrayList<Item> getTeams() {
        return teams;
    }

    public void setTeams(ArrayList<Item> teams) {
        this.teams = teams;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
}
