package com.jalvolia.zoom.sdk.libs;

import com.google.gson.JsonElement;

/** Shaded name of a JSON tree node: hands on to com.google.gson.JsonElement. */
public class D {
    final JsonElement element;

    D(JsonElement element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
