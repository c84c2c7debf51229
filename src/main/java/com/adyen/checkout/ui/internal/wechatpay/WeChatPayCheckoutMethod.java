/*
 * Represents a WeChat Pay checkout option: when the user picks it, it pairs the handler's payment
 * reference with its own payment method and gives the resulting WeChatPayHandler to the checkout
 * handler.
 */
package com.adyen.checkout.ui.internal.wechatpay;

import android.app.Application;
import android.support.annotation.NonNull;

import com.adyen.checkout.core.PaymentReference;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.ui.internal.common.model.CheckoutHandler;
import com.adyen.checkout.ui.internal.common.model.CheckoutMethod;
import com.adyen.checkout.wechatpay.WeChatPayHandler;

public class WeChatPayCheckoutMethod extends CheckoutMethod {

    /**
     * Package-private, so only code in this package can create or subclass it.
     */
    WeChatPayCheckoutMethod(@NonNull Application application, @NonNull PaymentMethod paymentMethod) {
        super(application, paymentMethod);
    }

    @Override
    public void onSelected(@NonNull CheckoutHandler checkoutHandler) {
        // Read per selection rather than stored, so each selection uses the handler's current
        // reference.
        PaymentReference paymentReference = checkoutHandler.getPaymentReference();

        checkoutHandler.handleWithPaymentMethodHandler(new WeChatPayHandler(paymentReference, getPaymentMethod()));
    }
}
