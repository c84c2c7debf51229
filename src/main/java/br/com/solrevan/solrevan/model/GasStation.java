/*
 * A plain Serializable bean of three strings and three doubles, each with a getter and setter and
 * no checks. An unset string reads back as null.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Gas station near the car, as the closest-stations endpoint lists it.
 */
public class GasStation implements Serializable {
    private String name;
    private String street;
    /**
     * The street number is text, so values that are not numbers fit too.
     */
    private String number;
    /**
     * distance, lat and lng are primitive doubles: a value never set reads as 0.0 and cannot be
     * told apart from a real zero.
     */
    private double distance;
    private double lat;
    private double lng;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
