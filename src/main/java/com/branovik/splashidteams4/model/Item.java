/*
 * Serializable team-like entry that extends ApiResult. It holds an id, a name, user and record
 * counts, member and pending lists, an owner and timestamps. equals and hashCode use the id alone,
 * while compareTo uses the name. So two items with the same id can compare as non-zero, and two
 * with the same name can be unequal. SharedItem extends this class.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Item extends ApiResult implements Serializable, Comparable {

    String id;
    String name;
    String userId;
    boolean creator;
    int userCount;
    /**
     * Record count starts at 0 and admin at false. The lists and owner start null, so getMembers
     * can return null.
     */
    int recordCount = 0;
    ArrayList<Member> members = null;
    ArrayList<Member> pending = null;
    boolean admin = false;
    Member owner = null;
    String orgId = null;
    String createdAt = null;
    String updatedAt = null;

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Member getOwner() {
        return owner;
    }

    public void setOwner(Member owner) {
        this.owner = owner;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setPending(ArrayList<Member> pending) {
        this.pending = pending;
    }

    public ArrayList<Member> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<Member> members) {
        this.members = members;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof Item)) return false;
        // Needs id set on this object, because it is dereferenced. Any subclass instance, such as
        // a SharedItem, with the same id counts as equal.
        return id.equals(((Item) obj).id);
    }

    @Override
    public int hashCode() {
        // By id alone, as equals, so equal items share a hash code whatever their names.
        return id.hashCode();
    }

    @Override
    public int compareTo(Object other) {
        // Passing anything that is not an Item throws ClassCastException at the cast.
        return compareNames((Item) other);
    }

    // Names starting with a Latin letter are compared in upper case
    public int compareNames(Item item){
        // Example: "apple" and "Banana" both start with a Latin letter, so "APPLE" and "BANANA"
        // are compared and apple comes first. A name starting with "é" is kept as it is and sorts
        // after "APPLE", since 'A' is lower than 'é'. A null or empty name stays "" and sorts
        // before any non-empty name. A null item leaves both sides "" and returns 0.
        String a = "";
        String b = "";
        if (item != null) {
            if (item != null && item.getName() != null && item.getName().length() > 0) {
                b = (item.getName().charAt(0) >= 'a' && item.getName().charAt(0) <= 'z') || (item.getName().charAt(0) >= 'A' && item.getName().charAt(0) <= 'Z') ? item.getName().toUpperCase() : item.getName();
            }
            if (getName() != null && getName().length() > 0) {
                a = (getName().charAt(0) >= 'a' && getName().charAt(0) <= 'z') || (getName().charAt(0) >= 'A' && getName().charAt(0) <= 'Z') ? getName().toUpperCase() : getName();
            }
        }
        return a.compareTo(b);
    }
}
