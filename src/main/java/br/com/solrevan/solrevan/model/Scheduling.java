/*
 * Two strings with plain accessors. Nothing here parses them or checks that close comes after
 * open, and an unset one reads back as null.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

/**
 * Opening hours of a pod on one day.
 */
public class Scheduling implements Serializable {
    private String open;
    private String close;

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }
}
