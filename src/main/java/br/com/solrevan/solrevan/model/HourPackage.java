/*
 * Describes an hour package by its length in hours, a discount and the Prices it applies to. All
 * three are plain fields set and read as given, and the doubles read as 0 until set.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class HourPackage implements Serializable  {

    private double hours;
    private double discount;
    private Prices prices;

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    public Prices getPrices() {
        return prices;
    }

    public void setPrices(Prices prices) {
        this.prices = prices;
    }

}
