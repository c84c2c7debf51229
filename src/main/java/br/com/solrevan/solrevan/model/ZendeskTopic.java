/*
 * Serializable bean for one help center entry. The type value tells a section from an article, and
 * text carries the article's HTML, so it may stay unset for a section. All four fields are Strings
 * with plain accessors.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Help center entry: a section (type "section") or an article with its HTML text.
 */
public class ZendeskTopic implements Serializable {
    private String id;
    private String topicTitle;
    private String text;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
