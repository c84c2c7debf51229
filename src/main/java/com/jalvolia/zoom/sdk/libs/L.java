package com.jalvolia.zoom.sdk.libs;

import com.google.gson.GsonBuilder;

/** Shaded name of the mapper builder: hands on to com.google.gson.GsonBuilder. */
public final class L {
    private final GsonBuilder builder = new GsonBuilder();

    /** disableHtmlEscaping */
    public L ˋ() {
        builder.disableHtmlEscaping();
        return this;
    }

    /** create */
    public B ॱ() {
        return new B(builder);
    }
}
