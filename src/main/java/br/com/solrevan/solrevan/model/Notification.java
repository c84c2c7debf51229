/*
 * A plain Serializable bean of three strings and one boolean, with getters and setters and no
 * checks; an unset string reads back as null.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Message under root/userNotifications/<uid>; read turns true once listed.
 */
public class Notification implements Serializable {
    private String title;
    private String message;
    private String time;
    /**
     * A primitive, so a new instance starts unread (false). Its getter is getRead rather than
     * isRead, but bean naming still treats both as the read property.
     */
    private boolean read;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
