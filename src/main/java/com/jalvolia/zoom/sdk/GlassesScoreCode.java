/*
 * Lists the glasses-comparison outcomes, each with an int code equal to its ordinal, and builds a
 * static table that maps each code back to its constant.
 */
package com.jalvolia.zoom.sdk;

import android.util.SparseArray;

import java.io.Serializable;

enum GlassesScoreCode implements Serializable {
    GLASSES_SCORES_NOT_CALCULATED(0),
    GLASSES_SCORES_MATCHED(1),
    ENROLL_WITH_GLASSES_AUTHENTICATE_WITHOUT_GLASSES(2),
    ENROLL_WTHOUT_GLASSES_AUTHENTICATE_WITH_GLASSES(3),
    DETECTED_GLASSES_DURING_ENROLLMENT(4),
    DID_NOT_DETECT_GLASSES_DURING_ENROLLMENT(5);
    
    private static final SparseArray<GlassesScoreCode> byCode = new SparseArray<>();
    private final int code;

    static {
        // The table is filled here because the enum constructors run before the static table is
        // created, so they cannot register themselves.
        for (GlassesScoreCode glassesScoreCode : values()) {
            byCode.put(glassesScoreCode.code, glassesScoreCode);
        }
    }

    private GlassesScoreCode(int i) {
        this.code = i;
    }
}
