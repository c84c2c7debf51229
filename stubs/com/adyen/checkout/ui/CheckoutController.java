// Stand-in (stubs/): billing stand-in; runs the checkout steps and answers unpaid: the payment-details step ends refused unless a test called setTestPays(true).
package com.adyen.checkout.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.PaymentReference;
import com.adyen.checkout.core.PaymentResult;
import com.adyen.checkout.core.StartPaymentParameters;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.core.model.PaymentSession;

import java.lang.reflect.Method;
import java.util.UUID;

public final class CheckoutController {
    private static boolean testPays;

    private CheckoutController() {
    }

    /** Only a test's own call may make the payment-details step pay. */
    public static void setTestPays(boolean pays) {
        testPays = pays;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void startPayment(final Activity activity, final CheckoutSetupParametersHandler handler) {
        final CheckoutSetupParameters parameters = new CheckoutSetupParameters(
                UUID.randomUUID().toString(), "checkout://" + activity.getPackageName());
        post(new Runnable() {
            @Override
            public void run() {
                handler.onRequestPaymentSession(parameters);
            }
        });
    }

    /** Throws IllegalArgumentException when the answer is no payment session. */
    public static void handlePaymentSessionResponse(Activity activity, String paymentSessionResponse, final StartPaymentParametersHandler handler) {
        final PaymentSession session = PaymentSession.parse(paymentSessionResponse);
        post(new Runnable() {
            @Override
            public void run() {
                if (session.getPaymentMethods().isEmpty()) {
                    handler.onError(new CheckoutException("The payment session offers no payment method."));
                } else {
                    handler.onPaymentInitialized(new StartPaymentParameters(new PaymentReference(session)));
                }
            }
        });
    }

    public static PaymentMethodHandler getPaymentMethodHandler(Activity activity, final PaymentReference reference, final PaymentMethod method) {
        return new PaymentMethodHandler() {
            @Override
            public void handlePaymentMethodDetails(final Activity activity, final int requestCode) {
                final Intent data = new Intent();
                final int resultCode;
                if (testPays) {
                    String paymentData = reference.getPaymentSession().getPaymentData();
                    data.putExtra(EXTRA_PAYMENT_RESULT, new PaymentResult(paymentData != null ? paymentData : UUID.randomUUID().toString()));
                    resultCode = Activity.RESULT_OK;
                } else {
                    data.putExtra(EXTRA_CHECKOUT_EXCEPTION, new CheckoutException("Payment refused: " + method));
                    resultCode = Activity.RESULT_FIRST_USER;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The outcome reaches the activity here by calling its
                            // onActivityResult reflectively on the main looper. The library's
                            // handler instead starts an activity for the details and Android
                            // delivers its result, so here no screen opens and no user input is
                            // taken.
                            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                            m.setAccessible(true);
                            m.invoke(activity, requestCode, resultCode, data);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        };
    }
}
