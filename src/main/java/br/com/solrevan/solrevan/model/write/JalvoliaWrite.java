/*
 * Holds the outcome of one check as plain fields: a status, a session id, a float liveness score
 * with its result text, an external image-set verification result, a count of zoom sessions
 * performed, and three zoomLogin strings. Every field is read and written directly with no
 * conversion or defaults, so the strings start as null and the numbers as 0. TripWrite carries one
 * of these in its jalvolia field.
 */
package br.com.solrevan.solrevan.model.write;

import java.io.Serializable;

public class JalvoliaWrite implements Serializable {
    private String status;
    private String sessionId;
    /**
     * A float that stays 0.0 until set, and nothing here limits its range.
     */
    private float livenessScore;
    private String livenessResult;
    private String externalImageSetVerificationResult;
    private int countOfZoomSessionsPerformed;
    /**
     * These three separate fields are not tied to countOfZoomSessionsPerformed, so the count can
     * disagree with how many of them are filled.
     */
    private String zoomLogin1;
    private String zoomLogin2;
    private String zoomLogin3;

    public int getCountOfZoomSessionsPerformed() {
        return countOfZoomSessionsPerformed;
    }

    public void setCountOfZoomSessionsPerformed(int countOfZoomSessionsPerformed) {
        this.countOfZoomSessionsPerformed = countOfZoomSessionsPerformed;
    }

    public String getExternalImageSetVerificationResult() {
        return externalImageSetVerificationResult;
    }

    public void setExternalImageSetVerificationResult(String externalImageSetVerificationResult) {
        this.externalImageSetVerificationResult = externalImageSetVerificationResult;
    }

    public String getLivenessResult() {
        return livenessResult;
    }

    public void setLivenessResult(String livenessResult) {
        this.livenessResult = livenessResult;
    }

    public float getLivenessScore() {
        return livenessScore;
    }

    public void setLivenessScore(float livenessScore) {
        this.livenessScore = livenessScore;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getZoomLogin1() {
        return zoomLogin1;
    }

    public void setZoomLogin1(String zoomLogin1) {
        this.zoomLogin1 = zoomLogin1;
    }

    public String getZoomLogin2() {
        return zoomLogin2;
    }

    public void setZoomLogin2(String zoomLogin2) {
        this.zoomLogin2 = zoomLogin2;
    }

    public String getZoomLogin3() {
        return zoomLogin3;
    }

    public void setZoomLogin3(String zoomLogin3) {
        this.zoomLogin3 = zoomLogin3;
    }
}
