/*
 * Holds a message and a success flag. The setters take any object, and the getters return a
 * default in place of null: a single space for the message and true for success.
 */
package br.com.solrevan.solrevan.model.read;

import java.io.Serializable;

public class TripPaymentRead implements Serializable {
    private String message;
    private Boolean success;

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

    public Boolean isSuccess() {
        // Success reads as true when unset or when the setter got null, but any non-null text
        // other than "true" (ignoring case) stores false.
        return success != null ? success : true;
    }

    public void setSuccess(Object success) {
        try {
            this.success = Boolean.parseBoolean(success.toString());
        } catch (Exception e) {
            this.success = true;
        }
    }

}
