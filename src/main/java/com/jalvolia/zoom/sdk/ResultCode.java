/*
 * Holds the single result code DEFAULT and exposes it through values().
 */
package com.jalvolia.zoom.sdk;

final class ResultCode {
    public static final int DEFAULT = 1;
    private static final int[] VALUES = {DEFAULT,};

    public static int[] values() {
        return VALUES.clone();
    }

    protected ResultCode() {
    }
}
