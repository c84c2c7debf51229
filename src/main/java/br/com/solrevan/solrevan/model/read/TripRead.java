/*
 * Holds the state of one trip as read back: ids and counters as ints, timing and step fields as
 * strings, plus a nested ResponseRead and TripPaymentRead. Each setter takes an Object, converting
 * with toString() or Integer.parseInt and storing a default on any exception, including a null
 * argument. The getters never return null: ints default to 0, most strings to a single space, and
 * step and pushKey to "".
 */
package br.com.solrevan.solrevan.model.read;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class TripRead implements Serializable {
    /**
     * Every int here stays 0 both when unset and when its setter cannot parse the value.
     */
    private int bookingId,
            podId,
            vehicleId,
            combo,
            totalFinishedTrips;
    private String
            create,
            timeLimitUnlock,
            start,
            step,
            pushKey;
    private ResponseRead response;
    private TripPaymentRead payment;

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(Object bookingId) {
        try {
            // "105" stores 105, while "105.0", "" or null store 0, so 0 cannot tell a real id
            // apart from a failed parse.
            this.bookingId = Integer.parseInt(bookingId.toString());
        } catch (Exception e) {
            this.bookingId = 0;
        }
    }

    public int getCombo() {
        return combo;
    }

    public void setCombo(Object combo) {
        try {
            this.combo = Integer.parseInt(combo.toString());
        } catch (Exception e) {
            this.combo = 0;
        }
    }

    public String getCreate() {
        return create != null ? create : " ";
    }

    public void setCreate(Object create) {
        try {
            this.create = create.toString();
        } catch (Exception e) {
            this.create = " ";
        }
    }

    public TripPaymentRead getPayment() {
        // When unset, a new TripPaymentRead is returned on each call, reading a message of a
        // single space and success as true. Changes made to that object are not kept, because the
        // field stays null.
        return payment != null ? payment : new TripPaymentRead();
    }

    public void setPayment(TripPaymentRead payment) {
        this.payment = payment;
    }

    public int getPodId() {
        return podId;
    }

    public void setPodId(Object podId) {
        try {
            this.podId = Integer.parseInt(podId.toString());
        } catch (Exception e) {
            this.podId = 0;
        }
    }

    public ResponseRead getResponse() {
        // Like getPayment, this returns a new empty ResponseRead when unset, and changes to it are
        // not stored back.
        return response != null ? response : new ResponseRead();
    }

    public void setResponse(ResponseRead response) {
        this.response = response;
    }

    public String getStart() {
        return start != null ? start : " ";
    }

    public void setStart(Object start) {
        try {
            this.start = start.toString();
        } catch (Exception e) {
            this.start = " ";
        }
    }

    @NonNull
    public String getStep() {
        // Defaults to "" rather than the single space used by the neighbouring string getters, so
        // callers comparing against "" behave differently here.
        return step != null ? step : "";
    }

    public void setStep(Object step) {
        try {
            this.step = step.toString();
        } catch (Exception e) {
            this.step = "";
        }
    }

    public String getTimeLimitUnlock() {
        return timeLimitUnlock != null ? timeLimitUnlock : " ";
    }

    public void setTimeLimitUnlock(Object timeLimitUnlock) {
        try {
            this.timeLimitUnlock = timeLimitUnlock.toString();
        } catch (Exception e) {
            this.timeLimitUnlock = " ";
        }
    }

    public int getTotalFinishedTrips() {
        return totalFinishedTrips;
    }

    public void setTotalFinishedTrips(Object totalFinishedTrips) {
        try {
            this.totalFinishedTrips = Integer.parseInt(totalFinishedTrips.toString());
        } catch (Exception e) {
            this.totalFinishedTrips = 0;
        }
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Object vehicleId) {
        try {
            this.vehicleId = Integer.parseInt(vehicleId.toString());
        } catch (Exception e) {
            this.vehicleId = 0;
        }
    }

    @NonNull
    public String getPushKey() {
        // Unset reads as "", but a failing setter stores a single space, so a null passed to
        // setPushKey later reads as " " and not "".
        return pushKey != null ? pushKey : "";
    }

    public void setPushKey(Object pushKey) {
        try {
            this.pushKey = pushKey.toString();
        } catch (Exception e) {
            this.pushKey = " ";
        }
    }

}
