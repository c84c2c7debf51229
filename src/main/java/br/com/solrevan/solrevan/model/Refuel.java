/*
 * Bundles a payment method, a text time stamp and a URL with three nested objects, each through a
 * plain getter and setter. The setters keep the caller's object references rather than copies, so
 * later changes to those objects show in the receipt.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Refuel receipt under root/Refuel/<uid>/<bookingId>/<timestamp>.
 */
public class Refuel implements Serializable {
    private String paymentMethod;
    private String timeStamp;
    /**
     * Java serialization of a receipt also serializes the vehicle, pod and user it holds when they
     * are set, so those types must be Serializable as well for it to succeed.
     */
    private Vehicle vehicle;
    private MapViewPod pod;
    private UserFirebase user;
    private String url;

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public MapViewPod getPod() {
        return pod;
    }

    public void setPod(MapViewPod pod) {
        this.pod = pod;
    }

    public UserFirebase getUser() {
        return user;
    }

    public void setUser(UserFirebase user) {
        this.user = user;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
