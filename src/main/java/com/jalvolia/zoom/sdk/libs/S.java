package com.jalvolia.zoom.sdk.libs;

import com.google.gson.JsonArray;

/** Shaded name of a JSON array: hands on to com.google.gson.JsonArray. */
public final class S extends D {
    public S() {
        super(new JsonArray());
    }

    /** add */
    public void ˏ(String value) {
        ((JsonArray) element).add(value);
    }
}
