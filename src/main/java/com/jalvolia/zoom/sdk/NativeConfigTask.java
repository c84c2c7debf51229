/*
 * Copies the SDK's current settings into NativeSettings when run. These cover the audit trail flag
 * and height, the code flags and score, a lighting option, low-light tolerance and timeout.
 */
package com.jalvolia.zoom.sdk;

/**
 * Passes the current Zoom settings on to NativeSettings.
 */
final class NativeConfigTask implements Runnable {

    private BaseZoomActivity activity;

    NativeConfigTask(BaseZoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // For DISABLED, the flag set here stands. The other two named cases turn it on regardless.
        NativeSettings.setAuditTrailEnabled(SdkController.isAuditTrailActive());
        switch (SdkController.auditTrailType) {
            case FULL_RESOLUTION:
                // FULL_RESOLUTION passes -1 as the height, where HEIGHT_640 and DISABLED pass 640.
                NativeSettings.setAuditTrailHeight(-1);
                NativeSettings.setAuditTrailEnabled(true);
                break;
            case HEIGHT_640:
                NativeSettings.setAuditTrailHeight(640);
                NativeSettings.setAuditTrailEnabled(true);
                break;
            case DISABLED:
                NativeSettings.setAuditTrailHeight(640);
                break;
            default:
                break;
        }
        NativeSettings.setCodeEnabled(Code.isEnabled());
        NativeSettings.setCodeDisabled(Code.isDisabled());
        NativeSettings.setScore(Code.getScore().doubleValue());
        NativeSettings.setOption("fnkey_ZOOMSDK_LIGHTINGMODE", 1);

        NativeSettings.setLowLightTolerance(SdkController.lowLightTolerance.getValue());
        NativeSettings.setTimeoutSeconds(SdkController.timeoutSeconds);
    }
}
