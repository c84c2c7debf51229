package com.jalvolia.zoom.sdk.libs;

import com.google.gson.internal.Primitives;

/** Shaded name of Gson's Primitives. */
public final class ac {
    /** wrap */
    public static <T> Class<T> ˏ(Class<T> type) {
        return Primitives.wrap(type);
    }
}
