package com.jalvolia.zoom.sdk;

/** Decoder of the SDK's hidden strings: the tables are emptied, so it decodes nothing and returns its input. */
final class StringResolver {
    /**
     * The argument comes back unchanged, so null in gives null out.
     */
    static String resolve(String encoded) {
        return encoded;
    }
}
