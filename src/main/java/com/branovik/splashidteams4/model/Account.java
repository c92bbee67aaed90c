package com.branovik.splashidteams4.model;

import java.io.Serializable;

/**
 * Serializable bean of strings and an enabled flag. Summary has a setter but no getter in this
 * class.
 */
public class Account implements Serializable {

    String code;
    String hint;
    boolean enabled;
    String title;
    String summary;
    String label;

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

}
