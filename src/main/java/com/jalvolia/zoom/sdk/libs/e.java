package com.jalvolia.zoom.sdk.libs;

import com.google.gson.JsonObject;

/** Shaded name of a JSON object: hands on to com.google.gson.JsonObject. */
public final class e extends D {
    public e() {
        super(new JsonObject());
    }

    /** addProperty */
    public void ˏ(String name, String value) {
        ((JsonObject) element).addProperty(name, value);
    }

    /** addProperty */
    public void ˏ(String name, Number value) {
        ((JsonObject) element).addProperty(name, value);
    }

    /** add */
    public void ˏ(String name, D value) {
        ((JsonObject) element).add(name, value.element);
    }
}
