/*
 * Groups an int rate, a list of FeedbackSuggestionWrite reasons and free-text comments, with no
 * checks on any value. The rate starts at 0 and the list and comments start as null, and it is
 * carried as the nps field of ChangeTripStatusWrite.
 */
package br.com.solrevan.solrevan.model.write;

import java.io.Serializable;
import java.util.List;

public class FeedbackWrite implements Serializable {
    private int rate;
    private List<FeedbackSuggestionWrite> reason;
    private String comments;

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public List<FeedbackSuggestionWrite> getReason() {
        return reason;
    }

    public void setReason(List<FeedbackSuggestionWrite> reason) {
        this.reason = reason;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
