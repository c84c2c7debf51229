/*
 * Liveness states read from native code by ordinal, which toLivenessResult collapses into the
 * public two-way liveness result.
 */
package com.jalvolia.zoom.sdk;

import java.io.Serializable;

enum LivenessState implements Serializable {
    LIVENESS_NOT_CALCULATED(0),
    LIVENESS_UNDETERMINED(1),
    ALIVE(2);
    
    private final int code;

    final ZoomLivenessResult toLivenessResult() {
        switch (this) {
            // Only ALIVE maps to ALIVE; both other states, and any unmatched case, become
            // LIVENESS_UNDETERMINED.
            case LIVENESS_NOT_CALCULATED:
                return ZoomLivenessResult.LIVENESS_UNDETERMINED;
            case LIVENESS_UNDETERMINED:
                return ZoomLivenessResult.LIVENESS_UNDETERMINED;
            case ALIVE:
                return ZoomLivenessResult.ALIVE;
            default:
                return ZoomLivenessResult.LIVENESS_UNDETERMINED;
        }
    }

    private LivenessState(int i) {
        this.code = i;
    }
}
