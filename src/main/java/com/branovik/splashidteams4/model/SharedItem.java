package com.branovik.splashidteams4.model;

import java.io.Serializable;

public class SharedItem extends Item implements Serializable {

    String alias;
    String caption;
    String recordId;
    String teamId;

    /**
     * The source's subitems and pending lists are shared, not copied. Owner, done, tag, note and
     * remark keep their defaults.
     */
    public SharedItem(Item item, String alias) {
        this.alias = alias;

        this.id = item.id;
        this.name = item.name;
        this.code = item.code;
        this.flagged = item.flagged;
        this.rank = item.rank;
        this.level = item.level;
        this.subitems = item.subitems;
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
