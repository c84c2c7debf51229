// Stand-in (stubs/): billing stand-in; a payment method shown in the checkout list.
package com.adyen.checkout.ui.internal.common.model;

import android.app.Application;

import com.adyen.checkout.core.model.PaymentMethod;

public abstract class CheckoutMethod {
    private final PaymentMethod paymentMethod;

    protected CheckoutMethod(Application application, PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public abstract void onSelected(CheckoutHandler checkoutHandler);
}
