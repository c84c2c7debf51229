/*
 * Carries a verification outcome back to the caller as a Parcelable: status, face metrics, a count
 * of session callbacks and a session id. The activity builds it with the two-argument constructor
 * and fills in the count and id through package-private setters; outside code reads it only
 * through the getters.
 */
package com.jalvolia.zoom.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public final class ZoomVerificationResult implements Parcelable {
    private ZoomVerificationStatus status;
    private ZoomFaceBiometricMetrics faceMetrics;
    private int countOfZoomSessionsPerformed;
    private String sessionId;
    public static final Creator<ZoomVerificationResult> CREATOR = new Creator() {
        @Override
        public final Object[] newArray(int size) {
            return new ZoomVerificationResult[size];
        }

        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new ZoomVerificationResult(parcel);
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor, and the status travels as its enum
     * name.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeString(this.status.name());
        dest.writeParcelable(this.faceMetrics, 0);
        dest.writeInt(this.countOfZoomSessionsPerformed);
        dest.writeString(this.sessionId);
    }

    /**
     * The count starts at 0 and the session id at null until the setters run.
     */
    ZoomVerificationResult(ZoomVerificationStatus status, ZoomFaceBiometricMetrics faceMetrics) {
        this.status = status;
        this.faceMetrics = faceMetrics;
    }

    private ZoomVerificationResult(Parcel parcel) {
        // Reads in the same order as writeToParcel; valueOf restores the enum from its name.
        this.status = ZoomVerificationStatus.valueOf(parcel.readString());
        this.faceMetrics = parcel.readParcelable(ZoomFaceBiometricMetrics.class.getClassLoader());
        this.countOfZoomSessionsPerformed = parcel.readInt();
        this.sessionId = parcel.readString();
    }

    public final ZoomVerificationStatus getStatus() {
        return this.status;
    }

    @Nullable
    public final ZoomFaceBiometricMetrics getFaceMetrics() {
        return this.faceMetrics;
    }

    public final Integer getCountOfZoomSessionsPerformed() {
        return this.countOfZoomSessionsPerformed;
    }

    /**
     * Stored as an int, so a null argument throws NullPointerException on unboxing.
     */
    final void setCountOfZoomSessionsPerformed(Integer countOfZoomSessionsPerformed) {
        this.countOfZoomSessionsPerformed = countOfZoomSessionsPerformed;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
