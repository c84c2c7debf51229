/*
 * Holds one vehicle's data as a Serializable object, mostly strings plus an int id, an
 * availability flag, prices, a pod and a map of damage reports. Most getters never return null and
 * substitute a default instead: "" for text, "0" for distance, "1" for category and false for
 * availability. Setters that take Object store the argument's toString() or a parsed value, and
 * fall back to that same default on any exception. A null argument throws a NullPointerException
 * inside the try, so passing null stores the default rather than failing.
 */
package br.com.solrevan.solrevan.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Vehicle implements Serializable {
    private String licensePlate /*  Placa do carro    */,
            fuel,
            model /* Nome do modelo do Carro   */,
            carId /*  Id do carro    */,
            distance,
            strDistance,
            transmission /*  Tipo de transmissão */,
            urlImage,
            fuelType,
            brand,
            category,
            refuelCardPwd;
    private int vehicleId;
    private Boolean available /*    Disponibilidade do carro    */;
    private Prices prices;
    /**
     * Damage reports are keyed by string, but getDamages hands out only the values and drops the
     * keys.
     */
    private Map<String, DamageReport> Damages;
    private MapViewPod pod;

    public MapViewPod getPod() {
        return pod;
    }

    public void setPod(MapViewPod pod) {
        this.pod = pod;
    }

    @NonNull
    public String getUrlImage() {
        return this.urlImage != null ? urlImage : "";
    }

    /**
     * With null, toString() throws and the catch stores "", so getUrlImage never sees null after a
     * set.
     */
    public void setUrlImage(Object urlImage) {
        try {
            this.urlImage = urlImage.toString();
        } catch (Exception e) {
            this.urlImage = "";
        }
    }

    @NonNull
    public String getTransmission() {
        return this.transmission != null ? transmission : "";
    }

    public void setTransmission(Object transmission) {
        try {
            this.transmission = transmission.toString();
        } catch (Exception e) {
            this.transmission = "";
        }
    }

    @NonNull
    public String getModel() {
        return this.model != null ? model : "";
    }

    public void setModel(Object model) {
        try {
            this.model = model.toString();
        } catch (Exception e) {
            this.model = "";
        }
    }

    @NonNull
    public String getLicensePlate() {
        return this.licensePlate != null ? licensePlate : "";
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    @NonNull
    public String getFuel() {
        return this.fuel != null ? fuel : "";
    }

    public void setFuel(String fuel) {
        this.fuel = fuel;
    }

    @NonNull
    public String getBrand() {
        return this.brand != null ? brand : "";
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    @NonNull
    public Boolean getAvailable() {
        return this.available != null ? available : false;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "1", "yes" or "" all store
     * false, and null also lands on false through the catch.
     */
    public void setAvailable(Object available) {
        try {
            this.available = Boolean.parseBoolean(available.toString());
        } catch (Exception e) {
            this.available = false;
        }
    }

    @NonNull
    public String getCarId() {
        return this.carId != null ? carId : "";
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    @NonNull
    public String getDistance() {
        // Defaults to "0" rather than "" so returnFloatDistance can parse a number when no
        // distance was set.
        return this.distance != null ? distance : "0";
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    @NonNull
    public String getStrDistance() {
        return this.strDistance != null ? strDistance : "";
    }

    public void setStrDistance(String strDistance) {
        this.strDistance = strDistance;
    }

    /**
     * Parses the stored text, giving 0.0 when unset, 12.5 for "12.5", and a NumberFormatException
     * for text such as "" or "5 km".
     */
    public Float returnFloatDistance(){
        return Float.parseFloat(this.getDistance());
    }

    /**
     * Unlike the other string getters, this one can return null when no fuel type was set.
     */
    @Nullable
    public String getFuelType() {
        return this.fuelType;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    /**
     * Returns null until set, while the setter stores "" if it is given null.
     */
    public String getRefuelCardPwd() {
        return refuelCardPwd;
    }

    public void setRefuelCardPwd(Object refuelCardPwd) {
        try {
            this.refuelCardPwd = refuelCardPwd.toString();
        } catch (Exception e) {
            this.refuelCardPwd = "";
        }
    }

    @NonNull
    public String getCategory() {
        // "1" is the default both when nothing was set and when the setter fails.
        return category != null ? category : "1";
    }

    public void setCategory(Object category) {
        try {
            this.category = category.toString();
        } catch (Exception e) {
            this.category = "1";
        }
    }

    public Prices getPrices() {
        return prices;
    }

    public void setPrices(Prices prices) {
        this.prices = prices;
    }

    public List<DamageReport> getDamages() {
        // Copies the map's values into a new list on each call, so adding to or removing from the
        // result leaves the map unchanged. The order follows the map's iteration order, and a null
        // map gives an empty list.
        return this.Damages != null ? new ArrayList<>(this.Damages.values()) : new ArrayList<>();
    }

    public void setDamages(Map<String, DamageReport> Damages) {
        this.Damages = Damages;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    /**
     * Parses the argument's text, so "42" stores 42, while "42.0", "abc" or null store 0, the same
     * value as an unset id.
     */
    public void setVehicleId(Object vehicleId) {
        try {
            this.vehicleId = Integer.parseInt(vehicleId.toString());
        } catch (Exception e) {
            this.vehicleId = 0;
        }

    }
}
