/*
 * Seven string fields with plain getters and setters and no validation; unset fields read back as
 * null. It has the same address parts as Current plus a street number, which Current lacks. Its
 * accessors drop the m prefix, so filling this class from a Current means copying field by field
 * and setting the number separately.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Address record under root/userAddress/<uid>.
 */
public class UserAddress implements Serializable {
    private String zipcode;
    private String street;
    /**
     * The street number is text, so values that are not numbers fit too.
     */
    private String number;
    private String complement;
    private String district;
    private String city;
    private String state;

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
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

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
