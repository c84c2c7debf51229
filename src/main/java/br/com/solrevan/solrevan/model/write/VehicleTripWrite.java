/*
 * Wraps a single int vehicle id, which is 0 until set and is held by TripWrite as its vehicle
 * field.
 */
package br.com.solrevan.solrevan.model.write;

import java.io.Serializable;

public class VehicleTripWrite implements Serializable {
    private int vehicleID;

    public int getVehicleID() {
        return vehicleID;
    }

    public void setVehicleID(int vehicleID) {
        this.vehicleID = vehicleID;
    }
}
