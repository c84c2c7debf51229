package com.jalvolia.zoom.sdk.libs;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/** Shaded name of the HTTP client: hands on to okhttp3.OkHttpClient. */
public final class bt {
    final OkHttpClient ok;

    bt(OkHttpClient ok) {
        this.ok = ok;
    }

    /** newCall */
    public Pending ˋ(ca request) {
        return new Pending(ok.newCall(request.request));
    }

    /** connectionPool */
    public Pool ˊॱ() {
        return new Pool();
    }

    public final class Pool {
        /** evictAll */
        public void ॱ() {
            ok.connectionPool().evictAll();
        }
    }

    public static final class Pending {
        private final Call call;

        Pending(Call call) {
            this.call = call;
        }

        /** enqueue */
        public void ˊ(final bf callback) {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    callback.ˋ();
                }

                @Override
                public void onResponse(Call c, Response response) throws IOException {
                    callback.ˊ(new cb(response));
                }
            });
        }
    }

    /** OkHttpClient.Builder */
    public static final class Code {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** sslSocketFactory */
        public Code ˏ(SSLSocketFactory factory, X509TrustManager trustManager) {
            builder.sslSocketFactory(factory, trustManager);
            return this;
        }

        /** build */
        public bt ˏ() {
            return new bt(builder.build());
        }
    }
}
