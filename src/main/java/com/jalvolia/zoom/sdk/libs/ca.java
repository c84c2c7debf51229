package com.jalvolia.zoom.sdk.libs;

import okhttp3.Request;

/** Shaded name of the HTTP request: hands on to okhttp3.Request. */
public final class ca {
    final Request request;

    public ca(Request request) {
        this.request = request;
    }

    /** Request.Builder */
    public static final class Code {
        private final Request.Builder builder;

        public Code(Request.Builder builder) {
            this.builder = builder;
        }

        /** post */
        public Code ˏ(bn body) {
            builder.post(body.body);
            return this;
        }

        /** build */
        public ca ˋ() {
            return new ca(builder.build());
        }
    }
}
