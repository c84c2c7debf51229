/*
 * Moshi parses the verify answer into this class, reading only resultCode.
 */
package br.com.solrevan.solrevan.AdyanModels;

import com.squareup.moshi.Json;

/**
 * The merchant server's answer to a verify call: the payment's result code.
 */
public final class PaymentVerifyResponse {

    @Json(name = "resultCode")
    private AuthResponse mAuthResponse;

    public AuthResponse getAuthResponse() {
        return mAuthResponse;
    }

    public enum AuthResponse {
        @Json(name = "Authorised")
        AUTHORIZED,
        @Json(name = "Received")
        RECEIVED,
        @Json(name = "Pending")
        PENDING,
        @Json(name = "Refused")
        REFUSED,
        @Json(name = "Cancelled")
        CANCELLED,
        @Json(name = "Error")
        ERROR
    }
}
