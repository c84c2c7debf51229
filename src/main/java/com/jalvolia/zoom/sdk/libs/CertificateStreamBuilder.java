/*
 * Collects text parts in order and serves them as one UTF-8 byte stream; append returns the
 * builder for chaining, and each build call gives a new stream over everything appended so far.
 */
package com.jalvolia.zoom.sdk.libs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Joins certificate text parts into one stream. */
public final class CertificateStreamBuilder {
    private final StringBuilder text = new StringBuilder();

    public CertificateStreamBuilder append(String part) {
        text.append(part);
        return this;
    }

    public InputStream build() {
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
