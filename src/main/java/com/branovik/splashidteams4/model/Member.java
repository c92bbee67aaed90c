/*
 * A user's membership data: ids, name, email, picture, creation time and the creator and admin
 * flags. The copy constructor lets subclasses such as Editor start from an existing member.
 * compareTo orders members by name through sortKey, upper-casing names whose first character is an
 * ASCII letter, so that case does not split them.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

/**
 * A user as a member of the organization, a team or a record.
 */
public class Member implements Serializable, Comparable<Member> {

    String id;
    String userId;
    String teamId;
    String name;
    String email;
    String imageUrl;
    String createdAt;
    boolean creator;
    boolean admin;

    public Member() {

    }

    public Member(Member member) {
        // A null source leaves every field at its default.
        if (member == null) return;
        this.id = member.id;
        this.userId = member.userId;
        this.teamId = member.teamId;
        this.name = member.name;
        this.email = member.email;
        this.imageUrl = member.imageUrl;
        this.createdAt = member.createdAt;
        this.creator = member.creator;
        this.admin = member.admin;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    // Same order as Item.compareNames: names starting with a Latin letter compare in upper case
    @Override
    public int compareTo(Member other) {
        // Example: "apple" and "Banana" compare as "APPLE" and "BANANA", so apple comes first. A
        // null other compares as "", so any non-empty name sorts after it.
        return sortKey(name).compareTo(other == null ? "" : sortKey(other.name));
    }

    static String sortKey(String name) {
        if (name == null || name.length() == 0) return "";
        char c = name.charAt(0);
        // Only the first character is tested. "élan" keeps its case and compares by character code
        // against "ZED", so it sorts after names starting with Z.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ? name.toUpperCase() : name;
    }
}
