/*
 * Lists three security error kinds, each tied to a fixed int kept in bitField.
 */
package com.jalvolia.zoom.sdk;

import java.io.Serializable;

enum SecurityErrorType implements Serializable {
    GENERIC(0),
    BAD_LIGHTING(1),
    FACE_ANGLE(2);

    private final int bitField;

    SecurityErrorType(int bitField) {
        this.bitField = bitField;
    }
}
