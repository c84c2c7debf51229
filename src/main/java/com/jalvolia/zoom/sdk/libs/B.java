package com.jalvolia.zoom.sdk.libs;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Shaded name of the JSON mapper: hands on to com.google.gson.Gson, naming fields by p. */
public final class B {
    private final Gson gson;

    public B() {
        this(new GsonBuilder());
    }

    B(GsonBuilder builder) {
        gson = builder.setFieldNamingStrategy(f -> f.isAnnotationPresent(p.class) ? f.getAnnotation(p.class).ˊ() : f.getName()).create();
    }

    /** fromJson */
    public <T> T ॱ(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /** toJson(JsonElement) */
    public String ˋ(D element) {
        return gson.toJson(element.element);
    }

    /** toJson(Object, Type) */
    public String ˎ(Object value, Type type) {
        return gson.toJson(value, type);
    }

    /** toJson(Object, Type, JsonWriter) */
    public void ˊ(Object value, Type type, al writer) {
        gson.toJson(value, type, writer.writer);
    }
}
