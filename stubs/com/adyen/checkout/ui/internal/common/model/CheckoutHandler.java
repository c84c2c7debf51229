// Stand-in (stubs/): billing stand-in; the checkout a selected payment method hands its work to.
package com.adyen.checkout.ui.internal.common.model;

import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.PaymentReference;

public interface CheckoutHandler {
    PaymentReference getPaymentReference();

    void handleWithPaymentMethodHandler(PaymentMethodHandler paymentMethodHandler);
}
