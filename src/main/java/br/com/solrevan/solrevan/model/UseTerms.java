package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Where the terms of use page is.
 */
public class UseTerms implements Serializable {
    /**
     * Where the terms page is; null until set.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
