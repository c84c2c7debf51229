/*
 * Serializable set of price values for one category, all kept as strings. Setters take any Object
 * and store its toString(), or "" when that throws. Getters turn a null field into a single space,
 * except for the pre-authorization price, which becomes "". A field set through a failed setter
 * therefore reads as "", while one never set reads as " ".
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class Prices implements Serializable  {

    public String category;
    public String minimumPrice;
    public String priceHour;
    public String priceKilometer;
    public String finePrice;
    public String preAuthorizationPrice;

    /**
     * Null reads as a single space here and in the other price getters, except
     * getPreAuthorizationPrice, which returns "".
     */
    public String getCategory() {
        if(this.category != null)
            return this.category;
        else
            return " ";
    }

    /**
     * A null argument makes toString() throw, and "" is stored. The getter then returns "", not
     * the " " it returns for a field that was never set.
     */
    public void setCategory(Object category) {
        try{
            this.category = category.toString();
        }catch(Exception e){
            this.category = "";
        }
    }

    public String getFinePrice() {
        if(this.finePrice != null)
            return this.finePrice;
        else
            return " ";
    }

    public void setFinePrice(Object finePrice) {
        try{
            this.finePrice = finePrice.toString();
        }catch(Exception e){
            this.finePrice = "";
        }
    }

    public String getMinimumPrice() {
        if(this.minimumPrice != null)
            return this.minimumPrice;
        else
            return " ";
    }

    public void setMinimumPrice(Object minimumPrice) {
        try{
            this.minimumPrice = minimumPrice.toString();
        }catch(Exception e){
            this.minimumPrice = "";
        }
    }

    public String getPreAuthorizationPrice() {
        if(this.preAuthorizationPrice != null)
            return this.preAuthorizationPrice;
        else
            return "";
    }

    public void setPreAuthorizationPrice(Object preAuthorizationPrice) {
        try{
            this.preAuthorizationPrice = preAuthorizationPrice.toString();
        }catch(Exception e){
            this.preAuthorizationPrice = "";
        }
    }

    public String getPriceHour() {
        if(this.priceHour != null)
            return this.priceHour;
        else
            return " ";
    }

    public void setPriceHour(Object priceHour) {
        try{
            this.priceHour = priceHour.toString();
        }catch(Exception e){
            this.priceHour = "";
        }
    }

    public String getPriceKilometer() {
        if(this.priceKilometer != null)
            return this.priceKilometer;
        else
            return " ";
    }

    public void setPriceKilometer(Object priceKilometer) {
        try{
            this.priceKilometer = priceKilometer.toString();
        }catch(Exception e){
            this.priceKilometer = "";
        }
    }

}
