// Stand-in (stubs/): billing stand-in; the payload a finished payment-details step hands back for verification.
package com.adyen.checkout.core;

import java.io.Serializable;

public final class PaymentResult implements Serializable {
    private final String payload;

    public PaymentResult(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
