/*
 * A Member carrying a record id and the edit and delete rights on that record.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

/**
 * A user with rights on one record.
 */
public class Editor extends Member implements Serializable {

    String recordId;
    boolean canEdit;
    boolean canDelete;

    public Editor() {

    }

    /**
     * The Member copy constructor fills the user fields, and leaves them unset for a null member;
     * canEdit and canDelete start false.
     */
    public Editor(Member member, String recordId) {
        super(member);
        this.recordId = recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }
}
