/*
 * Plain serializable bean for one saved card: the gateway token, the gateway it belongs to, and
 * the last four digits, flag and validity that the card screens display. All five fields are
 * Strings with plain getters and setters and no checks, so any of them may be null.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Card record under root/userCCard/<uid>: the gateway token plus what the card screens show.
 */
public class UserCcard implements Serializable {
    private String token;
    private String gateway;
    private String last4;
    private String flag;
    private String validity;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }
}
