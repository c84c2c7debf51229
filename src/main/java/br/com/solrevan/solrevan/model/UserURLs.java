/*
 * Holds four URL strings for one user: a selfie, the front and back of a CNH, and a digital
 * signature. The constructor sets all four at once, and each can then be read or replaced through
 * its own getter and setter.
 */
package br.com.solrevan.solrevan.model;

public class UserURLs {
    private static final String TAG = "UserURLs";
    /**
     * The fields are public, so code can change them without the setters, and nothing here checks
     * them for null or format.
     */
    public String selfieURL, cnhFrontURL, cnhBackURL, digitalSignURL;

    public UserURLs(String selfieURL, String cnhFrontURL, String cnhBackURL, String digitalSignURL) {
        this.selfieURL = selfieURL;
        this.cnhFrontURL = cnhFrontURL;
        this.cnhBackURL = cnhBackURL;
        this.digitalSignURL = digitalSignURL;
    }

    public String getSelfieURL() {
        return selfieURL;
    }

    public void setSelfieURL(String selfieURL) {
        this.selfieURL = selfieURL;
    }

    public String getCnhFrontURL() {
        return cnhFrontURL;
    }

    public void setCnhFrontURL(String cnhFrontURL) {
        this.cnhFrontURL = cnhFrontURL;
    }

    public String getCnhBackURL() {
        return cnhBackURL;
    }

    public void setCnhBackURL(String cnhBackURL) {
        this.cnhBackURL = cnhBackURL;
    }

    public String getDigitalSignURL() {
        return digitalSignURL;
    }

    public void setDigitalSignURL(String digitalSignURL) {
        this.digitalSignURL = digitalSignURL;
    }
}
