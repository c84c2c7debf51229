/*
 * Utils.generateTrack fills both values from Globals.CURRENT_LOCATION and attaches a TripLocation
 * only when a location exists.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Latitude/longitude pair sent with trip writes.
 */
public class TripLocation implements Serializable {
    /**
     * These are primitives, so an instance whose values were never set reads as 0.0, 0.0.
     */
    private double lat;
    private double lng;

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
