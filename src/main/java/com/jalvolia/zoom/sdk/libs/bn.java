package com.jalvolia.zoom.sdk.libs;

import okhttp3.FormBody;

/** Shaded name of the form body: hands on to okhttp3.FormBody. */
public final class bn {
    final FormBody body;

    bn(FormBody body) {
        this.body = body;
    }

    /** FormBody.Builder */
    public static final class Code {
        private final FormBody.Builder builder = new FormBody.Builder();

        /** add */
        public Code ˊ(String name, String value) {
            builder.add(name, value);
            return this;
        }

        /** build */
        public bn ˏ() {
            return new bn(builder.build());
        }
    }
}
