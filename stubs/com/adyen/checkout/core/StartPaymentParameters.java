// Stand-in (stubs/): billing stand-in; a payment session ready to take payment details.
package com.adyen.checkout.core;

import com.adyen.checkout.core.model.PaymentSession;

public final class StartPaymentParameters {
    private final PaymentReference reference;

    public StartPaymentParameters(PaymentReference reference) {
        this.reference = reference;
    }

    public PaymentReference getPaymentReference() {
        return reference;
    }

    public PaymentSession getPaymentSession() {
        return reference.getPaymentSession();
    }
}
