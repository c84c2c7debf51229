/*
 * Holds a message and a status read as text. The setters take any object and store its toString(),
 * and both the getters and a failing setter fall back to a single space rather than null.
 */
package br.com.solrevan.solrevan.model.read;

import java.io.Serializable;

public class ResponseRead implements Serializable {
    private String message, status;

    public String getMessage() {
        return message != null ? message : " ";
    }

    public void setMessage(Object message) {
        try {
            this.message = message.toString();
        } catch (Exception e) {
            this.message = " ";
        }
    }

    public String getStatus() {
        return status != null ? status : " ";
    }

    public void setStatus(Object status) {
        try {
            this.status = status.toString();
        } catch (Exception e) {
            this.status = " ";
        }
    }
}
