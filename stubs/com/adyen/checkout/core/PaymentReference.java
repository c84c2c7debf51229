// Stand-in (stubs/): billing stand-in; points at a started payment session.
package com.adyen.checkout.core;

import com.adyen.checkout.core.model.PaymentSession;

public final class PaymentReference {
    private final PaymentSession session;

    public PaymentReference(PaymentSession session) {
        this.session = session;
    }

    public PaymentSession getPaymentSession() {
        return session;
    }
}
