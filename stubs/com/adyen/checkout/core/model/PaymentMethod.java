// Stand-in (stubs/): billing stand-in; a payment method offered by the session, with its group (or null).
package com.adyen.checkout.core.model;

public final class PaymentMethod {
    private final String type;
    private final String name;
    private final PaymentMethod group;

    public PaymentMethod(String type, String name, PaymentMethod group) {
        this.type = type;
        this.name = name;
        this.group = group;
    }

    public PaymentMethod getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return name != null ? name : type;
    }
}
