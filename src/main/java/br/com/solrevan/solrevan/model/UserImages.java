/*
 * Serializable holder for four image URL strings belonging to a user. Each field starts as "", so
 * the getters return "" until set. The setters assign without checks, so passing null makes the
 * matching getter return null.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class UserImages implements Serializable  {

    public String cnhFrontUrl = ""; //front
    public String cnhBackUrl = ""; //back
    public String selfieURL = "";
    public String digitalSignURL = "";

    public String getCnhBackUrl() {
        return cnhBackUrl;
    }

    public void setCnhBackUrl(String cnhBackUrl) {
        this.cnhBackUrl = cnhBackUrl;
    }

    public String getCnhFrontUrl() {
        return cnhFrontUrl;
    }

    public void setCnhFrontUrl(String cnhFrontUrl) {
        this.cnhFrontUrl = cnhFrontUrl;
    }

    public String getDigitalSignURL() {
        return digitalSignURL;
    }

    public void setDigitalSignURL(String digitalSignURL) {
        this.digitalSignURL = digitalSignURL;
    }

    public String getSelfieURL() {
        return selfieURL;
    }

    public void setSelfieURL(String selfieURL) {
        this.selfieURL = selfieURL;
    }
}
