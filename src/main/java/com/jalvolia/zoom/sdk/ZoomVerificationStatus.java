/*
 * Lists the possible outcomes of a verification session, each paired with a readable message that
 * toString returns in place of the constant name, so printing or logging a status shows the
 * message.
 */
package com.jalvolia.zoom.sdk;

/**
 * Values returned from a verification session.
 */
public enum ZoomVerificationStatus {
    APP_TOKEN_NOT_VALID("Validation of the AppToken (supplied in ZoomSDK.initialize) did not succeed"),
    NETWORKING_MISSING_IN_DEV_MODE("Verification cancelled because a network connection is required in development mode."),
    OFFLINE_SESSIONS_EXCEEDED("Verification cancelled because too many sessions have occurred since the AppToken was last validated."),
    USER_CANCELLED("User cancelled before completing verification"),
    USER_PROCESSED_SUCCESSFULLY("User was successfully processed"),
    USER_NOT_PROCESSED("User was not processed successfully"),
    CAMERA_PERMISSION_DENIED("Camera is required but access prevented by user settings"),
    ENCRYPTION_KEY_INVALID("Verification cancelled because encryption key invalid"),
    VERIFICATION_TIMED_OUT("Verification cancelled due to time out."),
    FAILED_DUE_TO_OS_CONTEXT_SWITCH("Verification cancelled for security because OS context switch occurred during verification"),
    FAILED_DUE_TO_CAMERA_ERROR("Verification failed because of an unexpected camera error"),
    FAILED_DUE_TO_INTERNAL_ERROR("Verification failed because of an unhandled internal error");

    private final String message;

    ZoomVerificationStatus(String message) {
        this.message = message;
    }

    /**
     * Because toString is overridden, name() is the way to get the constant's identifier, for
     * example when storing a status or parsing it back with valueOf.
     */
    @Override
    public final String toString() {
        return message;
    }
}
