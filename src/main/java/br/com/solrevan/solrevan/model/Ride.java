/*
 * One past trip, as displayed: pod name and address, date, car details, time, distance, price and
 * an image reference. Unlike most classes here it is not Serializable. Its setters take any Object
 * and store its toString(), or a fallback when that throws. Most getters turn null into "".
 * getPrice reformats the stored text as a currency string on every call.
 */
package br.com.solrevan.solrevan.model;

public class Ride {

    private String podName;
    private String podAddress;
    private String date;
    private String carBrand;
    private String carModel;
    private String licensePlate;
    private String time;
    private String distance;
    private String price;
    private String vehicleImage;
    private Vehicle car;

    public String getPodName() {
        if(this.podName != null)
            return this.podName;
        else
            return "";
    }

    /**
     * A null argument makes toString() throw, and "" is stored. Every Object setter in this class
     * does the same, except setPrice.
     */
    public void setPodName(Object podName) {
        try{
            this.podName = podName.toString();
        }catch(Exception e){
            this.podName = "";
        }
    }

    public String getPodAddress() {
        if(this.podAddress != null)
            return this.podAddress;
        else
            return "";
    }

    public void setPodAddress(Object podAddress) {
        try {
            this.podAddress = podAddress.toString();
        }catch(Exception e){
            this.podAddress = "";
        }
    }

    public String getDate() {
        if(this.date != null)
            return this.date;
        else
            return "";
    }

    public void setDate(Object date) {
        try {
            this.date = date.toString();
        }catch(Exception e){
            this.date = "";
        }
    }

    public String getCarBrand() {
        if(this.carBrand != null)
            return this.carBrand;
        else
            return carBrand;
    }

    public void setCarBrand(Object carBrand) {
        try{
            this.carBrand = carBrand.toString();
        }catch(Exception e){
            this.carBrand = "";
        }
    }

    public String getLicensePlate() {
        if(this.licensePlate != null)
            return this.licensePlate;
        else
            return "";
    }

    public void setLicensePlate(Object licensePlate) {
        try{
            this.licensePlate = licensePlate.toString();
        }catch(Exception e){
            this.licensePlate = "";
        }
    }

    public String getTime() {
        if(this.time != null)
            return this.time;
        else
            return "";
    }

    public void setTime(Object time) {
        try {
            this.time = time.toString();
        }catch(Exception e){
            this.time = "";
        }
    }

    public String getDistance() {
        if(this.distance != null)
            return this.distance;
        else
            return "";
    }

    public void setDistance(Object distance) {
        try{
            this.distance = distance.toString();
        }catch(Exception e){
            this.distance = "";
        }
    }

    /**
     * Derives the displayed price from the stored text on each call, and the stored value is never
     * changed. If parsing fails after cleanup, or the field is null, the result is "R$ 0,00". For
     * example, "R$ 1,234.50" becomes "1,234.50", then "1234.50", then 1234.5, which is formatted
     * as "R$ 1234.50".
     */
    public String getPrice() {
            if(this.price != null) {
                // Removes letters and the listed symbols, such as the currency sign, so only
                // digits, separators and spaces remain, then trims the ends.
                String price = this.price.replaceAll("[A-Za-z|%<>^$\"'#&@=]+","").trim();
                // Commas are treated as thousands separators and removed, so only a dot can act as
                // the decimal point for parseFloat.
                if(price.indexOf(',') >= 0)
                    price = price.replaceAll(",", "");
                try {
                    // String.format uses the default locale, so the decimal mark in the output
                    // follows the device settings.
                    price = String.format("R$ %.2f", Float.parseFloat(price));
                    return price;
                } catch(Exception e){
                    return "R$ 0,00";
                }
            }
            else
                return "R$ 0,00";
    }

    public void setPrice(Object price) {
        try{
            this.price = price.toString();
        }catch(Exception e){
            // This fallback passes through getPrice: "R$ 0,00" is cleaned to "000", parsed as 0,
            // and formatted as "R$ 0.00" or "R$ 0,00", depending on the locale.
            this.price = "R$ 0,00";
        }
    }

    public String getCarModel() {
        if(this.carModel != null)
            return this.carModel;
        else
            return "";
    }

    public void setCarModel(Object carModel) {
        try{
            this.carModel = carModel.toString();
        }catch(Exception e){
            this.carModel = "";
        }
    }

    public Vehicle getCar() {
        return car;
    }

    public void setCar(Vehicle car) {
        this.car = car;
    }

    /**
     * Returned exactly as stored, with no null fallback, unlike the text getters above.
     */
    public String getVehicleImage() {
        return vehicleImage;
    }

    public void setVehicleImage(String vehicleImage) {
        this.vehicleImage = vehicleImage;
    }
}
