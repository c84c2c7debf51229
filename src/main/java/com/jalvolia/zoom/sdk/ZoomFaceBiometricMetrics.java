/*
 * Holds a session's liveness result, score and match outcome, and keeps the bulky data on disk.
 * Code inside the package fills it through the setters and the two attachData overloads, which
 * write the face map bytes and each audit image as a PNG to temp files in the cache directory and
 * record their paths. The getters read those files again on every call, so a copy rebuilt from a
 * Parcel works only while the files still exist. writeToParcel and the private constructor must
 * keep the same field order.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * What a session measured. The face map and the audit-trail images are written to the app's cache
 * by attachData, so the Parcel carries only their file paths.
 */
public final class ZoomFaceBiometricMetrics implements Parcelable {
    private ZoomLivenessResult liveness = ZoomLivenessResult.LIVENESS_UNDETERMINED;
    private float livenessScore;
    private ZoomExternalImageSetVerificationResult matchResult = ZoomExternalImageSetVerificationResult.COULD_NOT_DETERMINE_MATCH;
    private String facemapPath;
    private final ArrayList<String> auditTrailPaths = new ArrayList<>();

    public static final Creator<ZoomFaceBiometricMetrics> CREATOR = new Creator<ZoomFaceBiometricMetrics>() {
        @Override
        public ZoomFaceBiometricMetrics createFromParcel(Parcel in) {
            return new ZoomFaceBiometricMetrics(in);
        }

        @Override
        public ZoomFaceBiometricMetrics[] newArray(int size) {
            return new ZoomFaceBiometricMetrics[size];
        }
    };

    ZoomFaceBiometricMetrics() {
    }

    private ZoomFaceBiometricMetrics(Parcel in) {
        // Enums travel by name() and come back through valueOf, so both sides must share the
        // constant names; an unknown name throws IllegalArgumentException.
        liveness = ZoomLivenessResult.valueOf(in.readString());
        livenessScore = in.readFloat();
        matchResult = ZoomExternalImageSetVerificationResult.valueOf(in.readString());
        // facemapPath may be null; writeString and readString carry null through unchanged.
        facemapPath = in.readString();
        in.readStringList(auditTrailPaths);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(liveness.name());
        dest.writeFloat(livenessScore);
        dest.writeString(matchResult.name());
        dest.writeString(facemapPath);
        dest.writeStringList(auditTrailPaths);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    final void setLivenessResult(ZoomLivenessResult liveness) {
        this.liveness = liveness;
    }

    final void setScore(float score) {
        this.livenessScore = score;
    }

    final void setMatchResult(ZoomExternalImageSetVerificationResult matchResult) {
        this.matchResult = matchResult;
    }

    final void attachData(Context context, byte[] facemap) {
        try {
            File file = File.createTempFile("zoom_facemap", null, context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(facemap);
            }
            facemapPath = file.getPath();
        } catch (IOException e) {
            // On failure facemapPath keeps its previous value, which is null on a first call, and
            // getZoomFacemap then returns null.
            ErrorLogger.log(e);
        }
    }

    final void attachData(Context context, ArrayList<RawBitmap> images) {
        try {
            for (RawBitmap image : images) {
                // If one image fails to write, the loop stops there: paths added before it stay,
                // and the remaining images are dropped.
                File file = File.createTempFile("zoom_audit", ".png", context.getCacheDir());
                try (OutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 100 is ignored.
                    image.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                auditTrailPaths.add(file.getPath());
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    public ZoomLivenessResult getLiveness() {
        return liveness;
    }

    public float getLivenessScore() {
        return livenessScore;
    }

    public ZoomExternalImageSetVerificationResult getExternalImageSetVerificationResult() {
        return matchResult;
    }

    /** The encrypted face map, or null when the session kept none. */
    public byte[] getZoomFacemap() {
        if (facemapPath == null) {
            return null;
        }
        File file = new File(facemapPath);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file length; readFully throws EOFException if the file
            // turns out shorter.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    public ArrayList<Bitmap> getAuditTrail() {
        ArrayList<Bitmap> images = new ArrayList<>();
        for (String path : auditTrailPaths) {
            // decodeFile returns null for a missing or unreadable file; such paths are skipped, so
            // the list can be shorter than auditTrailPaths.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                images.add(bitmap);
            }
        }
        return images;
    }
}
