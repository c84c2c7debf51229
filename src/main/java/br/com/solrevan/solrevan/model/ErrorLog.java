/*
 * Serializable record of one failed exchange: a timestamp, the data that was sent, the response, a
 * client id and a platform, all kept as strings. The fields are public and the setters assign
 * without conversion or checks, so any field not set reads as null.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class ErrorLog implements Serializable {

    public String timeStamp;
    public String dataSent;
    public String response;
    public String idClient;
    public String platform;

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getDataSent() {
        return dataSent;
    }

    public void setDataSent(String dataSent) {
        this.dataSent = dataSent;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getIdClient() {
        return idClient;
    }

    public void setIdClient(String idClient) {
        this.idClient = idClient;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

}
