/*
 * Nine string fields, each with a plain getter and setter and no checks. An unset field reads back
 * as null. Being Serializable, an instance can be put into an Intent extra or a Bundle whole.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Damage found on a vehicle: where, what, its picture and the trip step it was reported at.
 */
public class DamageReport implements Serializable {
    /**
     * The identifier fields are free text, and nothing here checks their format or that they match
     * one another.
     */
    private String uidUser;
    private String bookingId;
    private String idVehicle;
    /**
     * step, location, type and status are plain strings, not enums, so any value is accepted and
     * spelling must match whatever reads them.
     */
    private String step;
    /**
     * Stored exactly as given; the class neither parses nor fetches it.
     */
    private String urlImage;
    private String location;
    private String type;
    private String status;
    /**
     * Kept as text, so its format is whatever the caller wrote.
     */
    private String timeStamp;

    public String getUidUser() {
        return uidUser;
    }

    public void setUidUser(String uidUser) {
        this.uidUser = uidUser;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getIdVehicle() {
        return idVehicle;
    }

    public void setIdVehicle(String idVehicle) {
        this.idVehicle = idVehicle;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
