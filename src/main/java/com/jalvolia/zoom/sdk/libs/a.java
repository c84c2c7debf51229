package com.jalvolia.zoom.sdk.libs;

import com.google.gson.JsonNull;

/** Shaded name of the JSON null (com.google.gson.JsonNull). */
public final class a {
    public static final D ˏ = new D(JsonNull.INSTANCE);
}
