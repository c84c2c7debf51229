package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Gate lock of a pod: its serial (Base64) and the door id the key service knows.
 */
public class Loopkey implements Serializable {
    /**
     * Kept as the Base64 text; not decoded here.
     */
    private String serial;
    /**
     * Reads 0 when never set.
     */
    private int id;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
