package com.jalvolia.zoom.sdk.libs;

import com.google.gson.internal.bind.JsonTreeWriter;

/** Shaded name of the writer that builds a JSON tree (Gson's JsonTreeWriter). */
public final class al {
    final JsonTreeWriter writer = new JsonTreeWriter();

    /** get */
    public D ˎ() {
        return new D(writer.get());
    }
}
