/*
 * A selectable feedback option made of a numeric id, a text, and a selected flag that starts as
 * false.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class FeedbackSuggestion implements Serializable {

    private int id;
    private String text;
    private boolean isSelected = false;

    public int getId() {
        return id;
    }

    /**
     * Parses the argument's text as an int. A null argument, or text such as "3.0" or "abc", makes
     * the call throw, and 0 is stored instead.
     */
    public void setId(Object id) {
        try {
            this.id = Integer.parseInt(id.toString());
        }catch(Exception e){
            this.id = 0;
        }
    }

    public String getText() {
        // A null text comes back as "", so this getter never returns null.
        if(this.text != null)
            return this.text;
        else
            return "";
    }

    public void setText(Object text) {
        try {
            this.text = text.toString();
        }catch(Exception e){
            this.text = "";
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

}
