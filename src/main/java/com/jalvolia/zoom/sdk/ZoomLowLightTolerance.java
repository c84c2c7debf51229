package com.jalvolia.zoom.sdk;

/** How much low light a session accepts; the native settings take it as an int. */
enum ZoomLowLightTolerance {
    HIGH;

    /**
     * The value is the ordinal, so HIGH is 0, and reordering the constants changes what the native
     * side gets.
     */
    final int getValue() {
        return ordinal();
    }
}
