/*
 * Holds one tracking sample: a time kept as text, a TripLocation position, a list of UserIP
 * entries and an fcmToken string. ChangeTripStatusWrite carries one of these in its track field,
 * and all values are stored as given, with no defaults.
 */
package br.com.solrevan.solrevan.model.write;

import br.com.solrevan.solrevan.model.TripLocation;
import br.com.solrevan.solrevan.model.UserIP;

import java.io.Serializable;
import java.util.List;

public class TrackWrite implements Serializable {
    private String time;
    private TripLocation position;
    /**
     * The field is named IP in capitals, and setIP stores the caller's list reference, so later
     * changes to that list show up here.
     */
    private List<UserIP> IP;
    private String fcmToken;

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public TripLocation getPosition() {
        return position;
    }

    public void setPosition(TripLocation position) {
        this.position = position;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<UserIP> getIP() {
        return IP;
    }

    public void setIP(List<UserIP> IP) {
        this.IP = IP;
    }
}
