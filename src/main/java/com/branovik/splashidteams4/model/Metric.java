/*
 * Serializable API result holding a name, a weight, an active flag and a count. This class only
 * sets these fields and has no getters for them.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;

public class Metric extends ApiResult implements Serializable {

    String name;
    double weight;
    boolean active;
    int count;

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
