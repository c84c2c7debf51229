/*
 * Defines three match outcomes, each carrying a fixed int code from 0 to 2.
 */
package com.jalvolia.zoom.sdk;

import java.io.Serializable;

enum MatchResult implements Serializable {
    COULD_NOT_DETERMINE_MATCH(0),
    LOW_CONFIDENCE_MATCH(1),
    MATCH(2);

    private final int value;

    private MatchResult(int i) {
        value = i;
    }
}
