/*
 * Posts JSON bodies to two paths under BASE_URL with OkHttp and exposes each as a cold Observable:
 * nothing is sent until subscription, and each subscription sends its own request. paymentSession
 * serialises a PaymentSetupRequest and emits the response body unread, while verify serialises a
 * PaymentVerifyRequest and emits the parsed PaymentVerifyResponse. Both go through post, which
 * turns a non-2xx status into an IOException, and through one shared OkHttpClient built on first
 * use.
 */
package br.com.solrevan.solrevan.Services;

import br.com.solrevan.solrevan.AdyanModels.PaymentSetupRequest;
import br.com.solrevan.solrevan.AdyanModels.PaymentVerifyRequest;
import br.com.solrevan.solrevan.AdyanModels.PaymentVerifyResponse;
import br.com.solrevan.solrevan.Utils.TlsSocketFactory;

import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Calls the backend's Adyen merchant endpoints: paymentSession hands back the raw session for the
 * checkout SDK, verify the result of a finished payment. Each call runs when subscribed.
 */
public final class CheckoutService {

    /**
     * The only instance, since the constructor is private.
     */
    public static final CheckoutService INSTANCE = new CheckoutService();

    private static final String BASE_URL = "https://functions.example/v3_api/adyen/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Moshi moshi = new Moshi.Builder().build();
    private OkHttpClient client;

    private CheckoutService() {
    }

    public Observable<ResponseBody> paymentSession(final PaymentSetupRequest request) {
        return call(new Callable<ResponseBody>() {
            @Override
            public ResponseBody call() throws Exception {
                return post("paymentSession", moshi.adapter(PaymentSetupRequest.class).toJson(request));
            }
        });
    }

    public Observable<PaymentVerifyResponse> verify(final PaymentVerifyRequest request) {
        return call(new Callable<PaymentVerifyResponse>() {
            @Override
            public PaymentVerifyResponse call() throws Exception {
                ResponseBody body = post("verify", moshi.adapter(PaymentVerifyRequest.class).toJson(request));
                // body.string() reads the whole body, and OkHttp closes it once read.
                return moshi.adapter(PaymentVerifyResponse.class).fromJson(body.string());
            }
        });
    }

    /** Runs the call when subscribed; a call failing after its subscriber left (disposed) is dropped. */
    private static <T> Observable<T> call(final Callable<T> callable) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                // Observable.create runs this on the subscribing thread and execute() blocks, so
                // callers need subscribeOn with a background scheduler; on Android's main thread
                // the request would fail.
                try {
                    emitter.onNext(callable.call());
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.tryOnError(e);
                }
            }
        });
    }

    private ResponseBody post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(BASE_URL + path).post(RequestBody.create(JSON, json)).build();
        Response response = getClient().newCall(request).execute();
        // Any status outside 200-299 closes the response and fails the call, e.g. a 500 from
        // verify becomes an IOException naming HTTP 500 and the path.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " em " + path);
        }
        return response.body();
    }

    /**
     * Synchronized so concurrent first calls build a single client that later calls reuse.
     */
    private synchronized OkHttpClient getClient() throws Exception {
        if (client == null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance(TlsSocketFactory.TLS_V12);
            context.init(null, new X509TrustManager[]{trustManager}, null);
            // OkHttp gets the wrapped socket factory together with the same trust manager the
            // SSLContext was initialised with.
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(new TlsSocketFactory(context.getSocketFactory()), trustManager)
                    .build();
        }
        return client;
    }
}
