// Stand-in (stubs/): billing stand-in; asked to fetch a payment session from the merchant server.
package com.adyen.checkout.ui;

import com.adyen.checkout.core.CheckoutException;

public interface CheckoutSetupParametersHandler {
    void onRequestPaymentSession(CheckoutSetupParameters checkoutSetupParameters);

    void onError(CheckoutException checkoutException);
}
