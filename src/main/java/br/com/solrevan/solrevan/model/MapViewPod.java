/*
 * Describes one pickup location for the map view. It holds the address, coordinates, vehicle
 * counts and per-day Scheduling objects, plus two vehicle lists: the full list and a filtered one.
 * Most setters take any Object and store its toString(), with a fallback when that throws. Most
 * address getters turn null into "" or "0". The list getters sort the stored lists in place every
 * time they are called, so the caller sees, and shares, the pod's own list objects.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class MapViewPod implements Serializable {

    private String identification;
    private String street;
    private String district;
    private String number;
    private String city;
    private String zipcode;
    private String availableVehicles;
    private String totalVehicles;
    private String latitude;
    private String longitude;
    private int podId;
    private String state;
    private Scheduling mondayFriday;
    private Scheduling saturday;
    private Scheduling sundayHolidays;
    private Scheduling monday;
    private Scheduling tuesday;
    private Scheduling wednesday;
    private Scheduling thursday;
    private Scheduling friday;
    private String o24h7d;
    private String schedulingString;
    /**
     * Both lists start empty, so the getters can run before any setter. Once a setter is passed
     * null, a later getter call on that list throws.
     */
    private ArrayList<Vehicle> vehiclesList = new ArrayList<>();
    private ArrayList<Vehicle> filterVehicles = new ArrayList<>();
    private String distance;
    private String businessHour;
    private String[] holidays = {"1/1", "25/1", "25/3", "21/4", "1/5", "25/5", "9/7", "7/9", "12/10", "2/11", "15/11", "20/11", "25/12"};

    private Map<String, String> category;
    private Loopkey loopkey;

    public String getAvailableVehicles() {
        return availableVehicles;
    }

    /**
     * A null argument makes toString() throw, and "" is stored. The same pattern is used by every
     * Object setter in this class, with fallbacks that differ per field.
     */
    public void setAvailableVehicles(Object availableVehicles) {
        try{
            this.availableVehicles = availableVehicles.toString();
        }catch(Exception e){
            this.availableVehicles = "";
        }
    }

    public String getCity() {
        if(this.city != null)
            return this.city;
        else
            return "";
    }

    public void setCity(Object city) {
        try{
            this.city = city.toString();
        }catch(Exception e){
            this.city = "";
        }
    }

    public String getIdentification() {
        if(this.identification != null)
            return this.identification;
        else
            return "";
    }

    public void setIdentification(Object identification) {
        try{
            this.identification = identification.toString();
        }catch(Exception e){
            this.identification = "";
        }
    }

    /**
     * Null reads as "0", and setLatitude also stores "0" when its argument fails, so this getter
     * never returns null or "". The same holds for longitude below.
     */
    public String getLatitude() {
        if(this.latitude != null)
            return this.latitude;
        else
            return "0";
    }

    public void setLatitude(Object latitude) {
        try{
            this.latitude = latitude.toString();
        }catch(Exception e){
            this.latitude = "0";
        }
    }

    public String getLongitude() {
        if(this.longitude != null)
            return this.longitude;
        else
            return "0";
    }

    public void setLongitude(Object longitude) {
        try{
            this.longitude = longitude.toString();
        }catch(Exception e){
            this.longitude = "0";
        }
    }

    public String getNumber() {
        if(this.number != null)
            return this.number;
        else
            return "";
    }

    public void setNumber(Object number) {
        try{
            this.number = number.toString();
        }catch(Exception e){
            this.number = "";
        }
    }

    public String getState() {
        if(this.state != null)
            return this.state;
        else
            return "";
    }

    public void setState(Object state) {
        try{
            this.state = state.toString();
        }catch(Exception e){
            this.state = "";
        }
    }

    public String getStreet() {
        if(this.street != null)
            return this.street;
        else
            return "";
    }

    public void setStreet(Object street) {
        try{
            this.street = street.toString();
        }catch(Exception e){
            this.street = "";
        }
    }

    /**
     * Null reads as "0", but a failed setTotalVehicles stores "", which is returned as is. A
     * missing count can therefore come back as either "0" or "".
     */
    public String getTotalVehicles() {
        if(this.totalVehicles != null)
            return this.totalVehicles;
        else
            return "0";
    }

    public void setTotalVehicles(Object totalVehicles) {
        try{
            this.totalVehicles = totalVehicles.toString();
        }catch(Exception e){
            this.totalVehicles = "";
        }
    }

    public String getZipcode() {
        if(this.zipcode != null)
            return this.zipcode;
        else
            return "";
    }

    public void setZipcode(Object zipcode) {
        try{
            this.zipcode = zipcode.toString();
        }catch(Exception e){
            this.zipcode = "";
        }
    }

    public int getPodId() {
        return this.podId;
    }

    /**
     * Parses the argument's text as an int. For example, "42" gives 42, while null, "42.0" or ""
     * make the parse throw and store 0.
     */
    public void setPodId(Object podId) {
        try{
            this.podId = Integer.parseInt(podId.toString());
        }catch(Exception e){
            this.podId = 0;
        }
    }

    /**
     * No null fallback here, unlike the address getters, so this returns null until setDistance is
     * called.
     */
    public String getDistance() {
        return distance;
    }

    public void setDistance(Object distance) {
        try {
            this.distance = distance.toString();
        }catch (Exception e){
            this.distance = "";
        }
    }

    /**
     * Modifies the stored list itself: it removes every null entry, then reorders the remaining
     * vehicles. Because the returned object is the pod's own list, changes the caller makes also
     * change the pod.
     */
    public ArrayList<Vehicle> getVehiclesList() {
        this.vehiclesList.removeAll(Collections.singleton(null)); //RETIRA DA LISTA OS VAZIOS, CAUSANDO NPE

        //ORDENA OS NÃO DISPONIVEIS PARA O FINAL DA LISTA
        if(vehiclesList.size() > 1){
            Collections.sort(vehiclesList, new Comparator<Vehicle>() {
                @Override
                public int compare(Vehicle vehicle1, Vehicle vehicle2) {
                    // A negative result when vehicle1 is available and vehicle2 is not puts
                    // available vehicles first. Collections.sort is stable, so [A:no, B:yes, C:no,
                    // D:yes] becomes [B, D, A, C], and order is kept within each group.
                    return Boolean.compare(vehicle2.getAvailable(), vehicle1.getAvailable());
                }
            });
        }

        return vehiclesList;
    }

    /**
     * Stores the given list itself, so later changes to it by the caller show up here.
     */
    public void setVehiclesList(ArrayList<Vehicle> vehiclesList) {
        this.vehiclesList = vehiclesList;
    }


    /**
     * Nulls are not removed here, so with two or more entries every element must be non-null,
     * because the comparator calls getAvailable() on each. The ordering rule is the same as in
     * getVehiclesList.
     */
    public ArrayList<Vehicle> getFilterVehicles() {

        //ORDENA OS NÃO DISPONIVEIS PARA O FINAL DA LISTA
        if(filterVehicles.size() > 1) {
            Collections.sort(filterVehicles, new Comparator<Vehicle>() {
                @Override
                public int compare(Vehicle vehicle1, Vehicle vehicle2) {
                    return Boolean.compare(vehicle2.getAvailable(), vehicle1.getAvailable());
                }
            });
        }

        return filterVehicles;
    }

    public void setFilterVehicles(ArrayList<Vehicle> filterVehicles) {
        this.filterVehicles = filterVehicles;
    }

    /**
     * Counts from filterVehicles, not from vehiclesList, and skips null entries. It does not sort,
     * so it can be called without reordering the list.
     */
    public int getAvailableCarsCount() {
        int availableCarsCount = 0;
        for (Vehicle vehicle: filterVehicles) {
            if(vehicle !=null && vehicle.getAvailable())
                availableCarsCount++;
        }
        return availableCarsCount;
    }

    public String getO24h7d() {
        return o24h7d;
    }

    public void setO24h7d(String o24h7d) {
        this.o24h7d = o24h7d;
    }

    public Scheduling getMondayFriday() {
        return this.mondayFriday;
    }

    public void setMondayFriday(Scheduling mondayFriday) {
        this.mondayFriday = mondayFriday;
    }

    public String getScheduleString(){
        return this.businessHour;
    }

    public Scheduling getSaturday() {
        return saturday;
    }

    public void setSaturday(Scheduling saturday) {
        this.saturday = saturday;
    }

    public Scheduling getSundayHolidays() {
        return sundayHolidays;
    }

    public void setSundayHolidays(Scheduling sundayHolidays) {
        this.sundayHolidays = sundayHolidays;
    }

    public Boolean isPodOpen(){
        return true;
    }

    public Scheduling getMonday() {
        return monday;
    }

    public void setMonday(Scheduling monday) {
        this.monday = monday;
    }

    public Scheduling getTuesday() {
        return tuesday;
    }

    public void setTuesday(Scheduling tuesday) {
        this.tuesday = tuesday;
    }

    public Scheduling getWednesday() {
        return wednesday;
    }

    public void setWednesday(Scheduling wednesday) {
        this.wednesday = wednesday;
    }

    public Scheduling getThursday() {
        return thursday;
    }

    public void setThursday(Scheduling thursday) {
        this.thursday = thursday;
    }

    public Scheduling getFriday() {
        return friday;
    }

    public void setFriday(Scheduling friday) {
        this.friday = friday;
    }

    public String getSchedulingString() {
        return schedulingString;
    }

    public void setSchedulingString(String schedulingString) {
        this.schedulingString = schedulingString;
    }

    public String getBusinessHour() {
        return businessHour;
    }

    public void setBusinessHour(String businessHour) {
        this.businessHour = businessHour;
    }

    public Loopkey getLoopkey() {
        return loopkey;
    }

    public void setLoopkey(Loopkey loopkey) {
        this.loopkey = loopkey;
    }

    /**
     * No null fallback here, unlike the other address getters, so this returns null until
     * setDistrict is called.
     */
    public String getDistrict() {
        return district;
    }

    public void setDistrict(Object district) {
        try {
            this.district = district.toString();
        }catch (Exception e){
            this.district = "";
        }
    }
}
