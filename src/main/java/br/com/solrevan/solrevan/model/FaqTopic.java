package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * FAQ topic: its title and the page holding the answer.
 */
public class FaqTopic implements Serializable {
    private String title;
    /**
     * urlFile is where the answer is loaded from. Both fields are null until set.
     */
    private String urlFile;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrlFile() {
        return urlFile;
    }

    public void setUrlFile(String urlFile) {
        this.urlFile = urlFile;
    }
}
