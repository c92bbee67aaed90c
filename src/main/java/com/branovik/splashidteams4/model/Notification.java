/*
 * One notification for the user: who acted, on which team and record, the action sentence, the
 * read state and the times. Most fields have setters only. The record id, the action, the date,
 * the user's name and image, and the relative time can be read back for display.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

public class Notification implements Serializable {

    String id;
    String userId;
    String notifyTo;
    String teamId;
    String recordId;
    String key;
    String action;
    /**
     * The read state is kept as the received text; nothing here turns it into a boolean.
     */
    String readed;
    String date;
    String userName;
    String userImage;
    String teamName;
    String record;
    /**
     * Separate from date; nothing here derives one from the other, so whoever fills the object
     * must set both.
     */
    String relativeTime;

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNotifyTo(String notifyTo) {
        this.notifyTo = notifyTo;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The sentence that tells what was done, e.g. that a comment was added. */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setReaded(String readed) {
        this.readed = readed;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String getRelativeTime() {
        return relativeTime;
    }

    public void setRelativeTime(String relativeTime) {
        this.relativeTime = relativeTime;
    }
}
