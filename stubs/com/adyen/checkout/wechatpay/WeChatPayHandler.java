// Stand-in (stubs/): billing stand-in; WeChat Pay details step, answered like every other method (unpaid).
package com.adyen.checkout.wechatpay;

import android.app.Activity;

import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.PaymentReference;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.ui.CheckoutController;

public class WeChatPayHandler implements PaymentMethodHandler {
    private final PaymentReference paymentReference;
    private final PaymentMethod paymentMethod;

    public WeChatPayHandler(PaymentReference paymentReference, PaymentMethod paymentMethod) {
        this.paymentReference = paymentReference;
        this.paymentMethod = paymentMethod;
    }

    @Override
    public void handlePaymentMethodDetails(Activity activity, int requestCode) {
        // Unlike the library's handler, which hands off to the WeChat app, this reuses the
        // controller's stubbed details step.
        CheckoutController.getPaymentMethodHandler(activity, paymentReference, paymentMethod).handlePaymentMethodDetails(activity, requestCode);
    }
}
