/*
 * Turns URL strings into OkHttp requests after parsing them with HttpUrl, so a malformed URL fails
 * early as a checked RequestException that carries the URL. GET callers get back a builder to
 * finish themselves, cacheable by default. The POST helpers serialize a Gson JsonObject or the
 * cached event list into a UTF-8 JSON body and return a built request.
 */
package com.jalvolia.zoom.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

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

    static Request.Builder requestBuilder(String url) throws RequestException {
        // With cacheable TRUE no cache control is set, so OkHttp's defaults apply.
        return requestBuilder(url, Boolean.TRUE);
    }

    /** A false cacheable forces the answer from the network. */
    static Request.Builder requestBuilder(String url, Boolean cacheable) throws RequestException {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new RequestException(url);
        }
        Request.Builder builder = new Request.Builder().url(parsed);
        // cacheable is unboxed here, so a null Boolean throws NullPointerException.
        if (!cacheable) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder;
    }

    static Request postRequest(String url, JsonObject params) throws RequestException {
        return postJson(url, params.toString());
    }

    static Request buildEventsRequest(String url, List<EventCache.CachedEvent> events) throws RequestException {
        // Gson writes the event list as a JSON array and sends it as the request body.
        return postJson(url, new Gson().toJson(events, events.getClass()));
    }

    private static Request postJson(String url, String json) throws RequestException {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new RequestException(url);
        }
        return new Request.Builder().url(parsed).post(RequestBody.create(JSON, json)).build();
    }
}
