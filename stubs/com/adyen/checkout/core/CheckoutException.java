// Stand-in (stubs/): billing stand-in; an error of the checkout.
package com.adyen.checkout.core;

public class CheckoutException extends Exception {
    public CheckoutException(String message) {
        super(message);
    }
}
