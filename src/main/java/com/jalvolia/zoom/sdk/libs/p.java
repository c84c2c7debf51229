package com.jalvolia.zoom.sdk.libs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Shaded name of the JSON field-name annotation (Gson's SerializedName); B honours it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface p {
    String ˊ();
}
