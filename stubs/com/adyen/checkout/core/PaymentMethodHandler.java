// Stand-in (stubs/): billing stand-in; takes the payment details, its outcome comes back to onActivityResult.
package com.adyen.checkout.core;

import android.app.Activity;
import android.content.Intent;

public interface PaymentMethodHandler {
    String EXTRA_PAYMENT_RESULT = "com.adyen.checkout.PAYMENT_RESULT";
    String EXTRA_CHECKOUT_EXCEPTION = "com.adyen.checkout.CHECKOUT_EXCEPTION";

    void handlePaymentMethodDetails(Activity activity, int requestCode);

    final class Util {
        private Util() {
        }

        public static PaymentResult getPaymentResult(Intent data) {
            return data == null ? null : (PaymentResult) data.getSerializableExtra(EXTRA_PAYMENT_RESULT);
        }

        public static CheckoutException getCheckoutException(Intent data) {
            return data == null ? null : (CheckoutException) data.getSerializableExtra(EXTRA_CHECKOUT_EXCEPTION);
        }
    }
}
