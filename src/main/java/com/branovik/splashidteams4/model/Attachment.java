/*
 * Describes a file attached to a record by its id, owning record, file name, type and size, all
 * kept as strings. Only the id and the file name have getters.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

public class Attachment implements Serializable {

    String attachmentId;
    String recordId;
    String fileName;
    String type;
    /**
     * The size stays text as received; nothing here converts it to a number.
     */
    String size;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
