/*
 * Records a tapped push notification by message id, push id and time. All three are strings stored
 * as given, so any field not set reads as null.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class PushClicked implements Serializable {

    private String messageID;
    private String pushID;
    private String time;

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
