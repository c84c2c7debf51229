/*
 * Carries a booking id, a step string, a TrackWrite and a FeedbackWrite held under the name nps,
 * with plain getters and setters. There are no defaults, so unset references stay null and the id
 * stays 0.
 */
package br.com.solrevan.solrevan.model.write;

import java.io.Serializable;

public class ChangeTripStatusWrite implements Serializable {
    private int bookingId;
    private String step;
    private TrackWrite track;
    private FeedbackWrite nps;

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public TrackWrite getTrack() {
        return track;
    }

    public void setTrack(TrackWrite track) {
        this.track = track;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public FeedbackWrite getNps() {
        return nps;
    }

    public void setNps(FeedbackWrite nps) {
        this.nps = nps;
    }
}
