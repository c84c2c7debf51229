/*
 * A plain Serializable bean. status is free text, so the "USED" check depends on exact spelling.
 * value is a primitive double that reads 0.0 until set.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * One referred friend; status "USED" once the referral paid out value.
 */
public class Refer implements Serializable {
    private String name;
    private String status;
    private double value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
