/*
 * One comment on a record. It holds the ids of the comment, its author, its record, its
 * organization and its parent, plus the text, the creation time and the author's name and image.
 * The ids have setters only. The text, the time, the name and the image have getters as well, for
 * display.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

public class Comment implements Serializable {

    String id;
    String userId;
    String recordId;
    String organizationId;
    String parentId;
    String text;
    /**
     * Text as received; nothing here parses or formats it.
     */
    String createdAt;
    String userName;
    String userImage;

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }
}
