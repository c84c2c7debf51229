package com.jalvolia.zoom.sdk.libs;

import java.io.IOException;

import okhttp3.Response;

/** Shaded name of the HTTP response: hands on to okhttp3.Response. */
public final class cb {
    private final Response response;

    cb(Response response) {
        this.response = response;
    }

    /** isSuccessful */
    public boolean ˏ() {
        return response.isSuccessful();
    }

    /** code */
    public int ˊ() {
        return response.code();
    }

    /** body */
    public Body ʻ() {
        return new Body();
    }

    public final class Body {
        /** string */
        public String ˋ() throws IOException {
            return response.body().string();
        }
    }
}
