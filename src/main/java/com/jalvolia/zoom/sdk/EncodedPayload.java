package com.jalvolia.zoom.sdk;

import android.util.Base64;

import java.util.Arrays;

final class EncodedPayload {
    private static final byte[] magic = {
        (byte) -1, (byte) 0
    };
    private byte[] data;

    EncodedPayload() {
        this.data = null;
    }

    private EncodedPayload(byte[] bytes) {
        this.data = bytes;
    }

    /** Input that starts with the marker byte holds raw data after a two-byte header; other input is Base64 text. */
    static EncodedPayload decode(byte[] bytes) throws Exception {
        if (bytes[0] == magic[0]) {
            return new EncodedPayload(Arrays.copyOfRange(bytes, 2, bytes.length));
        }
        return new EncodedPayload(Base64.decode(new String(bytes, "UTF-8"), 0));
    }

    final byte[] getData() {
        return this.data;
    }
}
