/*
 * Holds the state of a booking in progress as strings, and is Serializable so the whole object can
 * be passed or stored at once. Most setters take any Object and store its toString(). If that call
 * throws, as it does for null, they store a fixed fallback instead, so a raw value from a parsed
 * map can be passed in unchecked.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class CurrentlyBooking implements Serializable  {

    public String idPOD;
    public String idVehicle;
    public String idBooking;
    public String step;
    public String timeLimitUnlock;
    public String category;

    public String getIdPOD() {
        return idPOD;
    }

    /**
     * Every Object setter in this class follows this pattern. A null argument makes toString()
     * throw, and the catch stores "" rather than keeping the earlier value.
     */
    public void setIdPOD(Object idPOD) {
        try{
            this.idPOD = idPOD.toString();
        }catch(Exception e){
            this.idPOD = "";
        }
    }

    public String getIdVehicle() {
        return idVehicle;
    }

    public void setIdVehicle(Object idVehicle) {
        try{
            this.idVehicle = idVehicle.toString();
        }catch(Exception e){
            this.idVehicle = "";
        }
    }

    public String getIdBooking() {
        return idBooking;
    }

    public void setIdBooking(Object idBooking) {
        try{
            this.idBooking = idBooking.toString();
        }catch(Exception e){
            this.idBooking = "";
        }
    }

    public String getStep() {
        return step;
    }

    public void setStep(Object step) {
        try{
            this.step= step.toString();
        }catch(Exception e){
            this.step = "";
        }
    }

    public String getTimeLimitUnlock() {
        return timeLimitUnlock;
    }

    /**
     * Unlike the other setters, this one takes a String and stores it as given, so null stays
     * null.
     */
    public void setTimeLimitUnlock(String timeLimitUnlock) {
        this.timeLimitUnlock = timeLimitUnlock;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(Object category) {
        try {
            this.category = category.toString();
        }catch(Exception e){
            this.category = "";
        }
    }

    private String payment;
    /**
     * A null field reads as a single space. A failed setPayment stores "" instead, so callers can
     * get either value for a missing payment.
     */
    public String getPayment() {
        if(this.payment != null)
            return this.payment;
        else
            return " ";
    }

    public void setPayment(Object payment) {
        try {
            this.payment = payment.toString();
        }catch(Exception e){
            this.payment = "";
        }
    }

}
