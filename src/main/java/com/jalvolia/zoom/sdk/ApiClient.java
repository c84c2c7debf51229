package com.jalvolia.zoom.sdk;

import com.jalvolia.zoom.sdk.libs.B;
import com.jalvolia.zoom.sdk.libs.ca;
import com.jalvolia.zoom.sdk.libs.e;

import java.util.List;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Builds the SDK's HTTP requests; a URL that does not parse raises RequestException. */
final class ApiClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    static final class RequestException extends Exception {
        RequestException(String url) {
            super("Invalid request URL: " + url);
        }
    }

    static ca.Code requestBuilder(String url) throws RequestException {
        return requestBuilder(url, Boolean.TRUE);
    }

    /** A false cacheable forces the answer from the network. */
    static ca.Code requestBuilder(String url, Boolean cacheable) throws RequestException {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new RequestException(url);
        }
        Request.Builder builder = new Request.Builder().url(parsed);
        if (!cacheable) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return new ca.Code(builder);
    }

    static ca postRequest(String url, e params) throws RequestException {
        return postJson(url, params.toString());
    }

    static ca buildEventsRequest(String url, List<EventCache.CachedEvent> events) throws RequestException {
        return postJson(url, new B().ˎ(events, events.getClass()));
    }

    private static ca postJson(String url, String json) throws RequestException {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new RequestException(url);
        }
        return new ca(new Request.Builder().url(parsed).post(RequestBody.create(JSON, json)).build());
    }
}
