// Stand-in (stubs/): billing stand-in; told when a payment session is ready or failed.
package com.adyen.checkout.core.handler;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.StartPaymentParameters;

public interface StartPaymentParametersHandler {
    void onPaymentInitialized(StartPaymentParameters startPaymentParameters);

    void onError(CheckoutException checkoutException);
}
