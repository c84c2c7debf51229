/*
 * Builds the JSON body of the payment session call: Moshi writes each field under its @Json key,
 * so the Java names do not matter on the wire (mSdkToken goes out as "token"). The four required
 * values come through the Builder constructor, the optional ones through chained setters that fill
 * the same hidden instance, and build hands that instance back. Object fields never set stay null,
 * and Moshi's default writer leaves null fields out of the JSON.
 */
package br.com.solrevan.solrevan.AdyanModels;

import android.support.annotation.NonNull;

import com.squareup.moshi.Json;

/**
 * Moshi body asking the merchant server for a payment session; built with Builder.
 */
public final class PaymentSetupRequest {

    @Json(name = "merchantAccount")
    private String mMerchantAccount;
    @Json(name = "token")
    private String mSdkToken;
    @Json(name = "returnUrl")
    private String mReturnUrl;
    @Json(name = "amount")
    private Amount mAmount;
    /**
     * No setter touches it, so every request carries this channel value.
     */
    @Json(name = "channel")
    private String mChannel = "Android";
    @Json(name = "shopperLocale")
    private String mShopperLocale;
    @Json(name = "countryCode")
    private String mCountryCode;
    @Json(name = "additionalAmount")
    private Amount mAdditionalAmount;
    @Json(name = "reference")
    private String mReference;
    @Json(name = "shopperReference")
    private String mShopperReference;
    @Json(name = "shopperEmail")
    private String mShopperEmail;
    /**
     * A primitive, so it is always written, and is false unless set.
     */
    @Json(name = "enableOneClick")
    private boolean mEnableOneClick;
    @Json(name = "shopperStatement")
    private String mShopperStatement;
    @Json(name = "configuration")
    private Configuration mConfiguration;

    /**
     * Private, so instances come only from the Builder.
     */
    private PaymentSetupRequest() {
    }

    public static final class Builder {
        private final PaymentSetupRequest mRequest = new PaymentSetupRequest();

        public Builder(@NonNull String merchantAccount, @NonNull String sdkToken, @NonNull String returnUrl, @NonNull Amount amount) {
            mRequest.mMerchantAccount = merchantAccount;
            mRequest.mSdkToken = sdkToken;
            mRequest.mReturnUrl = returnUrl;
            mRequest.mAmount = amount;
        }

        public Builder setShopperLocale(String shopperLocale) {
            mRequest.mShopperLocale = shopperLocale;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            mRequest.mCountryCode = countryCode;
            return this;
        }

        public Builder setAdditinalAmount(Amount additionalAmount) {
            mRequest.mAdditionalAmount = additionalAmount;
            return this;
        }

        public Builder setReference(String reference) {
            mRequest.mReference = reference;
            return this;
        }

        public Builder setShopperReference(String shopperReference) {
            mRequest.mShopperReference = shopperReference;
            return this;
        }

        public Builder setShopperEmail(String shopperEmail) {
            mRequest.mShopperEmail = shopperEmail;
            return this;
        }

        public Builder setEnableOneClick(boolean enableOneClick) {
            mRequest.mEnableOneClick = enableOneClick;
            return this;
        }

        public Builder setShopperStatement(String shopperStatement) {
            mRequest.mShopperStatement = shopperStatement;
            return this;
        }

        public Builder setConfiguration(Configuration configuration) {
            mRequest.mConfiguration = configuration;
            return this;
        }

        /**
         * Returns the instance the setters write into, not a copy, so setter calls after build
         * still change the built request.
         */
        public PaymentSetupRequest build() {
            return mRequest;
        }
    }

    /**
     * Value in minor units (centavos) and currency code.
     */
    public static final class Amount {
        /**
         * For example 1990 with "BRL" stands for 19.90 reais.
         */
        @Json(name = "value")
        private long mValue;
        @Json(name = "currency")
        private String mCurrency;

        public Amount(long value, @NonNull String currency) {
            mValue = value;
            mCurrency = currency;
        }
    }

    /**
     * Both settings stay null, and so are absent from the JSON, unless set.
     */
    public static final class Configuration {
        @Json(name = "cardHolderName")
        private CardHolderNameRequirement mCardHolderName;
        @Json(name = "installments")
        private Installments mInstallments;

        public void setCardHolderName(CardHolderNameRequirement cardHolderName) {
            mCardHolderName = cardHolderName;
        }

        public void setInstallments(Installments installments) {
            mInstallments = installments;
        }
    }

    /**
     * REQUIRED is the only value and is written as that exact string.
     */
    public enum CardHolderNameRequirement {
        @Json(name = "REQUIRED")
        REQUIRED
    }

    public static final class Installments {
        @Json(name = "maxNumberOfInstallments")
        private int mMaxNumberOfInstallments;

        /**
         * The count goes out as a JSON number, e.g. 3 as "maxNumberOfInstallments":3.
         */
        public Installments(int maxNumberOfInstallments) {
            mMaxNumberOfInstallments = maxNumberOfInstallments;
        }
    }
}
