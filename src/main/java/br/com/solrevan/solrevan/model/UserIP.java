/*
 * Serializable bean for one device IP record. Address, origin and timestamp are free-form Strings
 * with plain accessors, so nothing here parses the timestamp or checks the address, and any field
 * may be null.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * One IP address of the device, where it came from and when.
 */
public class UserIP implements Serializable {
    private String address;
    private String origin;
    private String timestamp;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
