// Stand-in (stubs/): billing stand-in; a payment session read from the merchant server's answer.
package com.adyen.checkout.core.model;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PaymentSession {
    private final String paymentData;
    private final List<PaymentMethod> paymentMethods;

    private PaymentSession(String paymentData, List<PaymentMethod> paymentMethods) {
        this.paymentData = paymentData;
        this.paymentMethods = paymentMethods;
    }

    /**
     * Reads {"paymentData": "...", "paymentMethods": [{"type", "name", "group": {"type", "name"}}]}, given plain
     * or Base64-encoded under "paymentSession". Throws IllegalArgumentException on anything else.
     */
    public static PaymentSession parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String wrapped = json.optString("paymentSession", null);
            if (wrapped != null) json = new JSONObject(new String(Base64.decode(wrapped, Base64.DEFAULT), "UTF-8"));
            List<PaymentMethod> methods = new ArrayList<>();
            JSONArray list = json.optJSONArray("paymentMethods");
            for (int i = 0; list != null && i < list.length(); i++) methods.add(method(list.getJSONObject(i)));
            return new PaymentSession(json.optString("paymentData", null), Collections.unmodifiableList(methods));
        } catch (JSONException | IllegalArgumentException | java.io.UnsupportedEncodingException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid payment session: " + e.getMessage(), e);
        }
    }

    private static PaymentMethod method(JSONObject o) throws JSONException {
        JSONObject g = o.optJSONObject("group");
        return new PaymentMethod(o.getString("type"), o.optString("name", null), g == null ? null : method(g));
    }

    public String getPaymentData() {
        return paymentData;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }
}
