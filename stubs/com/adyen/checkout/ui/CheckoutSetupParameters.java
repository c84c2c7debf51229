// Stand-in (stubs/): billing stand-in; what the merchant server needs to open a payment session.
package com.adyen.checkout.ui;

public final class CheckoutSetupParameters {
    private final String sdkToken;
    private final String returnUrl;

    CheckoutSetupParameters(String sdkToken, String returnUrl) {
        this.sdkToken = sdkToken;
        this.returnUrl = returnUrl;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
