/*
 * Serializable tag with a label, a key, a code, an id and the id of the record it belongs to. Only
 * label has a getter. Document holds a list of these, and its copy constructors share the Tag
 * objects between copies.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

public class Tag implements Serializable {

    String label;
    String key;
    String code;
    String id;
    String recordId;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
