/*
 * The organization's details as returned by the service. It extends ApiResult, so the same object
 * carries the success flag and message too. It holds plan and billing text, rules such as personal
 * records and the password policy, and the lists of members, invites and teams. Two sources feed
 * the admin check, the owner flag and the creator text, and isAdmin accepts either.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The organization the user works in: its teams, members, open invites, plan and rules.
 */
public class Organization extends ApiResult implements Serializable {

    String id;
    String name;
    /**
     * Counts are kept as text as received, not parsed.
     */
    String userCount;
    String recordCount;
    String creator;
    String logoUrl;
    String logo;
    String key;
    boolean cdnLogo;
    String createdAt;
    String updatedAt;
    boolean stripeActive;
    String stripeId;
    String stripeSubscription;
    String stripePlan;
    String lastFour;
    String trialEndsAt;
    String subscriptionEndsAt;
    boolean allowPersonalRecords;
    boolean owner;
    boolean member;
    /**
     * Being a non-static inner class, a PasswordPolicy can only be created through an Organization
     * instance and keeps a reference to it, which is serialized along with it.
     */
    PasswordPolicy passwordPolicy;
    Metric subscription;
    List<String> ownerEmails;
    /**
     * The list getters and setters share the same references, so a caller that changes a returned
     * list changes this organization's list.
     */
    ArrayList<Member> members;
    ArrayList<Invite> invites;
    ArrayList<Item> teams;

    public class PasswordPolicy implements Serializable {
        int length;
        int numbers;
        int symbols;

        public void setLength(int length) {
            this.length = length;
        }

        public void setNumbers(int numbers) {
            this.numbers = numbers;
        }

        public void setSymbols(int symbols) {
            this.symbols = symbols;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserCount(String userCount) {
        this.userCount = userCount;
    }

    public void setRecordCount(String recordCount) {
        this.recordCount = recordCount;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean hasAbsoluteLogoUrl() {
        // Returns the cdnLogo flag set through setCdnLogo; nothing else sets it.
        return cdnLogo;
    }

    public void setCdnLogo(boolean cdnLogo) {
        this.cdnLogo = cdnLogo;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setStripeActive(boolean stripeActive) {
        this.stripeActive = stripeActive;
    }

    public void setStripeId(String stripeId) {
        this.stripeId = stripeId;
    }

    public void setStripeSubscription(String stripeSubscription) {
        this.stripeSubscription = stripeSubscription;
    }

    public void setStripePlan(String stripePlan) {
        this.stripePlan = stripePlan;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public void setTrialEndsAt(String trialEndsAt) {
        this.trialEndsAt = trialEndsAt;
    }

    public void setSubscriptionEndsAt(String subscriptionEndsAt) {
        this.subscriptionEndsAt = subscriptionEndsAt;
    }

    public boolean isMyRecordsEnabled() {
        // Returns the allowPersonalRecords flag.
        return allowPersonalRecords;
    }

    public void setAllowPersonalRecords(boolean allowPersonalRecords) {
        this.allowPersonalRecords = allowPersonalRecords;
    }

    /**
     * Whether the signed-in user administers this organization: the owner flag of the
     * organization details, or the "isCreator" text ("1") of the user's selected organization.
     */
    public boolean isAdmin() {
        // Example: owner false and creator "1" give true; creator "true" or null gives false
        // unless owner is set.
        return owner || "1".equals(creator);
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public void setSubscription(Metric subscription) {
        this.subscription = subscription;
    }

    public List<String> getOwnerEmails() {
        return ownerEmails;
    }

    public void setOwnerEmails(List<String> ownerEmails) {
        this.ownerEmails = ownerEmails;
    }

    public ArrayList<Member> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<Member> members) {
        this.members = members;
    }

    public void setInvites(ArrayList<Invite> invites) {
        this.invites = invites;
    }

    public ArrayList<Item> getTeams() {
        return teams;
    }

    public void setTeams(ArrayList<Item> teams) {
        this.teams = teams;
    }
}
