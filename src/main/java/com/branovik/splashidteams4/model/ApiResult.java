/*
 * Base class for service results, holding a success flag and the service's message; Organization
 * extends it to carry its data beside them.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

/**
 * Outcome of a service call: success flag and the service's message. Subclasses carry the data.
 */
public class ApiResult implements Serializable {

    boolean success;
    String message;

    /**
     * Leaves success false and message null until the setters fill them.
     */
    public ApiResult() {

    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * No parser marks an error on the result objects themselves; an error answer goes to the
     * callback's failure path instead.
     */
    public boolean hasError() {
        return false;
    }
}
