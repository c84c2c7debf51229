package com.jalvolia.zoom.sdk;

/** Size of the audit-trail images a session keeps, if any. */
public enum AuditTrailType {
    /**
     * DISABLED keeps no audit-trail images; the other two name image sizes.
     */
    DISABLED,
    HEIGHT_640,
    FULL_RESOLUTION
}
