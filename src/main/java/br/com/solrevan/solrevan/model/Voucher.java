/*
 * Serializable bean for one voucher, with plain accessors and no validation; usesLeft is the only
 * numeric field and iconUrl the only one with a starting value.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Voucher under root/userVouchers/<uid>; the discount is display text and a missing icon is "".
 */
public class Voucher implements Serializable {
    private String title;
    private String discount;
    /**
     * A primitive int, so an instance whose count was never set holds 0 rather than null.
     */
    private int usesLeft;
    private String validUntil;
    /**
     * Starts as the empty string, so getIconUrl returns "" instead of null until a setter replaces
     * it.
     */
    private String iconUrl = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public int getUsesLeft() {
        return usesLeft;
    }

    public void setUsesLeft(int usesLeft) {
        this.usesLeft = usesLeft;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
