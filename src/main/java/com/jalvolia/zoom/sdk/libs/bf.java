package com.jalvolia.zoom.sdk.libs;

import java.io.IOException;

/** Shaded name of the HTTP callback (okhttp3.Callback): ˊ on a response, ˋ on a failure. */
public interface bf {
    void ˊ(cb response) throws IOException;

    void ˋ();
}
