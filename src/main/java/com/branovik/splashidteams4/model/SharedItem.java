/*
 * Item that adds an alias, a caption, a record id and a team id. It can be built empty or from an
 * existing Item plus an alias, taking that Item's id, name, user id, creator flag, counts and
 * lists. equals and hashCode come from Item, so a SharedItem equals any Item with the same id.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

public class SharedItem extends Item implements Serializable {

    String alias;
    String caption;
    String recordId;
    String teamId;

    /**
     * The source's members and pending lists are shared, not copied. Owner, admin, orgId, createdAt
     * and updatedAt keep their defaults.
     */
    public SharedItem(Item item, String alias) {
        this.alias = alias;

        this.id = item.id;
        this.name = item.name;
        this.userId = item.userId;
        this.creator = item.creator;
        this.userCount = item.userCount;
        this.recordCount = item.recordCount;
        this.members = item.members;
        this.pending = item.pending;
    }

    public SharedItem() {

    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
}
