/*
 * Holds the data sent to write a trip: a combo number, a JalvoliaWrite result, a TripLocation
 * position, a step string and a VehicleTripWrite. Combo and step mirror the fields of the same
 * names in TripRead. Fields are stored as given, with null references and a combo of 0 until set.
 */
package br.com.solrevan.solrevan.model.write;

import br.com.solrevan.solrevan.model.TripLocation;

import java.io.Serializable;

public class TripWrite implements Serializable {
    private int combo;
    private JalvoliaWrite jalvolia;
    private TripLocation position;
    private String step;
    /**
     * The vehicle id is nested in a VehicleTripWrite here, while TripRead keeps vehicleId as a
     * plain int.
     */
    private VehicleTripWrite vehicle;

    public int getCombo() {
        return combo;
    }

    public void setCombo(int combo) {
        this.combo = combo;
    }

    public JalvoliaWrite getJalvolia() {
        return jalvolia;
    }

    public void setJalvolia(JalvoliaWrite jalvolia) {
        this.jalvolia = jalvolia;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public VehicleTripWrite getVehicle() {
        return vehicle;
    }

    public void setVehicle(VehicleTripWrite vehicle) {
        this.vehicle = vehicle;
    }

    public TripLocation getPosition() {
        return position;
    }

    public void setPosition(TripLocation position) {
        this.position = position;
    }
}
