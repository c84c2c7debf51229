package br.com.solrevan.solrevan.model.write;

import java.io.Serializable;

/**
 * A suggestion the user picked when rating the trip.
 */
public class FeedbackSuggestionWrite implements Serializable {
    /**
     * Filled from the chosen FeedbackSuggestion's id and text when EndActivity builds the
     * evaluation.
     */
    private int id;
    private String text;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
