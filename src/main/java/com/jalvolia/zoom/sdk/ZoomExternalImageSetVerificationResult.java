/*
 * Match outcomes against an external image set; metrics start undetermined.
 */
package com.jalvolia.zoom.sdk;

public enum ZoomExternalImageSetVerificationResult {
    COULD_NOT_DETERMINE_MATCH,
    LOW_CONFIDENCE_MATCH,
    MATCH
}
