package com.jalvolia.zoom.sdk;

/**
 * ZoomFaceBiometricMetrics parcels this by name and uses LIVENESS_UNDETERMINED as its default.
 */
public enum ZoomLivenessResult {
    LIVENESS_UNDETERMINED,
    ALIVE
}
