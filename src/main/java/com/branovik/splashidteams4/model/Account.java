/*
 * Serializable holder for one labeled value: a label, a type, a value, masked and enabled flags,
 * and ids that tie it to a record. Document keeps its sections as a list of these. Every field
 * stays null or false until its setter is called. summary and recordId can be set but have no
 * getter here.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

public class Account implements Serializable {

    String code;
    String hint;
    boolean enabled;
    String title;
    String summary;
    String label;
    String id;
    String recordId;
    String type;
    String value;
    /**
     * Only stored. Nothing in this class hides or changes value based on this flag.
     */
    boolean masked;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isMasked() {
        return masked;
    }

    public void setMasked(boolean masked) {
        this.masked = masked;
    }
}
