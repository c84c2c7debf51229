package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Time a sign-up step was reached, under root/SignUpHistoric/<uid>/<step>.
 */
public class CurrentSignStep implements Serializable {
    /**
     * Only the time is stored; the step is the last key of the path.
     */
    private String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
