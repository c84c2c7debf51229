package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * The user's referral code and the text shared with it.
 */
public class ReferInfo implements Serializable {
    /**
     * code is the user's own referral code; description goes out with it when shared.
     */
    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
