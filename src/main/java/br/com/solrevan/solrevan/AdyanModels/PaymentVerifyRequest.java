/*
 * Request body with one payload string, serialized by Moshi under the JSON key "payload".
 */
package br.com.solrevan.solrevan.AdyanModels;

import android.support.annotation.NonNull;

import com.squareup.moshi.Json;

public final class PaymentVerifyRequest {

    @Json(name = "payload")
    private String mPayload;

    public PaymentVerifyRequest(@NonNull final String mPayload) {
        this.mPayload = mPayload;
    }
}
