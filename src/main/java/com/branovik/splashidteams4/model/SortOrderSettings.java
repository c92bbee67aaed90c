/*
 * Holds a record's identity, owner, category, audit fields, revision and its sort field, direction
 * and group. It also keeps two static ints shared by every instance and the whole process.
 * getSortOrder reads the static value, so all instances report the same order, and a change made
 * anywhere applies to all of them.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

/**
 * Identity, owner, audit and sort fields of a record. The chosen sort order of the record lists
 * is one value for the whole app: 0 name, 1 due date, 2 created, 3 modified, 4 type.
 */
public class SortOrderSettings implements Serializable {

    /**
     * Static, so it starts at 0 (name order) and holds a single value for the process, not one per
     * record.
     */
    public static int sortOrder;
    /**
     * Shared like sortOrder and starts at 0.
     */
    public static int groupingMode;

    String id;
    String typeId;
    String categoryId;
    String ownerId;
    String orgId;
    String createdBy;
    String createdDate;
    String modifiedBy;
    String modifiedDate;
    /**
     * An int revision, read through getRevision; nothing here sets it.
     */
    int revision;
    String sortField;
    String sortDirection;
    String sortGroup;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * Example: after SortOrderSettings.sortOrder = 3, every instance returns 3 here, whatever
     * record it holds.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public String getSortField() {
        return sortField;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    public String getSortGroup() {
        return sortGroup;
    }
}
