/*
 * Records analytics events either by posting each one as a form to a server or, when no target can
 * be built or the post fails, by appending it to an encrypted JSON list in the app's cache
 * directory. sendEvent stamps the event with the current time and the request and session ids,
 * then queues a Sender on the serial AsyncTask executor. When a response arrives and the dirty
 * flag shows cached events exist, flushEvents reads and deletes the cache file and uploads the
 * whole list in one request. appendEvents and flushEvents both hold the one-permit semaphore
 * around their file access, so an append and a flush never interleave.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

final class EventCache implements ZoomEncryptStrings {

    /**
     * One cached entry as Gson writes it; the SerializedName keys fix the JSON field names, so
     * renaming the Java fields keeps existing cache files readable.
     */
    static class CachedEvent {

        @SerializedName("event")
        String event;

        @SerializedName("time")
        long time = 0;

        @SerializedName("diagnosticSessionId")
        String diagnosticSessionId = null;

        @SerializedName("diagnosticId")
        String diagnosticId = null;

        CachedEvent(String event, long time, String diagnosticSessionId, String diagnosticId) {
            this.event = event;
            this.time = time;
            this.diagnosticSessionId = diagnosticSessionId;
            this.diagnosticId = diagnosticId;
        }

    }

    // Key used to decode the obfuscated string literals of this class.
    private static final long STRING_KEY = 593208686678098732L;

    // Guards the cache file.
    private static Semaphore lock = new Semaphore(1);

    // Set once events were written to the cache file, cleared when it is consumed.
    private static boolean dirty = false;

    /**
     * Returns after queuing work, except in local cache mode, where appendEvents runs on the
     * calling thread and can wait on the lock; onSent is invoked from the Sender's onFailure after
     * the event is cached.
     */
    static void sendEvent(final Context context, final AnalyticsEvent event, final Runnable onSent) {

        final String evtToString = event.toString();
        final String evtEncoded = com.jalvolia.zoom.sdk.StringResolver.resolve(evtToString);

        final long time = (new Date()).getTime();

        // For these two event constants the session id is left null, which makes the Sender omit
        // that form field.
        boolean skipSessionId = (event == AnalyticsEvent.ˎ || event == AnalyticsEvent.ʽ);

        final String sessionId = skipSessionId ? null : com.jalvolia.zoom.sdk.ProcessingController.sessionId;
        final String requestId = ProcessingController.requestId;

        final Context appContext = context.getApplicationContext();

        // A target exists only when SdkController.buildInfo is set; without it the event goes
        // straight to the cache.
        final String eventTarget = com.jalvolia.zoom.sdk.SdkController.buildInfo != null ?
                decode("").intern() + com.jalvolia.zoom.sdk.SdkController.buildInfo : null;

        if (eventTarget == null) {
            // Local Cache Mode.
            appendEvents(context, Collections.singletonList(new CachedEvent(evtEncoded, time, requestId, sessionId)));
            return;
        }

        // One delivery attempt: run builds and enqueues the POST, and OkHttp then calls onResponse
        // or onFailure on its own thread.
        class Sender implements Callback, Runnable {

            /**
             * Set true in the constructor and never cleared here, so onFailure caches the event on
             * every failure.
             */
            private boolean pending;

            Sender() {
                this.pending = true;
            }

            @Override
            public final void run() {

                try {

                    FormBody.Builder form = new FormBody.Builder().add("", evtEncoded);
                    form.add("", requestId);
                    if (sessionId != null) {
                        form.add("", sessionId);
                    }

                    // A RequestException while building the request is treated like a network
                    // failure, and the event is cached rather than dropped.
                    Request httpRequest = ApiClient.requestBuilder(eventTarget).post(form.build()).build();

                    SdkCore.httpClient.newCall(httpRequest).enqueue(this);

                } catch (ApiClient.RequestException e) {
                    // Save to local cache.
                    appendEvents(appContext, Collections.singletonList(new CachedEvent(evtEncoded, time, requestId, sessionId)));
                }

            }

            @Override
            public final void onResponse(Call call, Response response) throws IOException {
                // Flush local cache.
                if (dirty) {
                    // Any response, whatever its HTTP status, counts as delivery; checking dirty
                    // first skips a disk read when nothing is cached.
                    flushEvents(appContext);
                }
            }

            @Override
            public final void onFailure(Call call, IOException e) {
                // In case the request fails, save the event to local cache.
                if (pending) {
                    appendEvents(appContext, Collections.singletonList(new CachedEvent(evtEncoded, time, requestId, sessionId)));
                }
                if (onSent != null) {
                    onSent.run();
                }
            }
        }

        // SERIAL_EXECUTOR runs these tasks one at a time in submission order, so sends start in
        // the order events were recorded.
        new RunnableTask(new Sender()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    static void recordEvent(final Context context, final AnalyticsEvent event) {
        // Same as sendEvent with no completion callback.
        sendEvent(context, event, null);
    }

    /**
     * Loads with consume set, so the file is deleted and dirty cleared before the upload starts;
     * from then on the events exist only in this request, whose outcome EventUploadListener
     * ignores.
     */
    static void flushEvents(final Context context) {

        final Context appContext = context.getApplicationContext();

        new RunnableTask(new Runnable() {
            @Override
            public final void run() {

                List<CachedEvent> eventsCached = null;

                try {

                    lock.acquire();

                    eventsCached = loadEvents(appContext, true);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.release();
                }

                // Null means loading threw, for example on a file that fails to decrypt; empty
                // means there was no file. Either way no request is made.
                if (eventsCached == null || eventsCached.isEmpty()) {
                    return;
                }

                final String requestTarget = decode("").intern();

                try {

                    Request httpRequest = ApiClient.buildEventsRequest(requestTarget, eventsCached);

                    SdkCore.httpClient.newCall(httpRequest).enqueue(new EventUploadListener());

                } catch (ApiClient.RequestException e) {
                    e.getMessage();
                }

            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Read-modify-write under the lock: loads the current list without deleting it, adds the new
     * entries and rewrites the whole file. An exception is printed and the new events are lost;
     * dirty is set only after a successful save.
     */
    private static void appendEvents(Context context, List<CachedEvent> eventList) {

        try {

            lock.acquire();
            List<CachedEvent> eventsCached = loadEvents(context, false);

            eventsCached.addAll(eventList);
            saveEvents(context, eventsCached);

            dirty = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }

    }

    /**
     * Serializes to JSON, encrypts with AesCipher under the derived key and overwrites the file in
     * one write; a null list is stored as the JSON null literal. Callers must hold lock.
     */
    private static void saveEvents(Context context, List<CachedEvent> cache) throws Exception {

        String json = (cache == null) ?
                new Gson().toJson(JsonNull.INSTANCE) :
                new Gson().toJson(cache, cache.getClass());

        byte[] cacheKey = getCacheKey(context);

        File cacheFile = new File(context.getCacheDir(), getCacheFileName());

        byte[] jsonBytes = json.getBytes(decode("").intern());

        byte[] encrypted = (new AesCipher(cacheKey)).encrypt(jsonBytes);

        OutputStream outputStream = new FileOutputStream(cacheFile);

        outputStream.write(encrypted);
        outputStream.close();

    }

    // When consume is set, the cache file is deleted after reading.
    private static List<CachedEvent> loadEvents(Context context, Boolean consume) throws Exception {

        // A missing file yields a new empty mutable list, so appendEvents can add to it directly.
        File cacheFile = new File(context.getCacheDir(), getCacheFileName());

        if (!cacheFile.exists()) {
            return new ArrayList<>();
        }

        byte[] decrypted = FragmentFileTask.decryptFile(cacheFile, getCacheKey(context));

        String jsonStored = new String(decrypted, decode("").intern());

        CachedEvent[] array = new Gson().fromJson(jsonStored, CachedEvent[].class);

        // Deletion happens only after decryption and parsing succeeded, so a file that fails
        // either step stays on disk.
        if (consume) {
            cacheFile.delete();
            dirty = false;
        }

        // Copied into an ArrayList because Arrays.asList is fixed-size and the addAll in
        // appendEvents would fail on it.
        return new ArrayList<>(Arrays.asList(array));
    }

    private static String getCacheFileName() {

        return decode("").intern();

    }

    private static byte[] getCacheKey(Context context) throws Exception {

        // HMAC-SHA256 over Code.getSeed(context) and a constant gives a 32-byte key; it is
        // recomputed on each call, so saving and loading with the same context use the same key.
        return HashUtil.hmacSha256(
                Code.getSeed(context),
                decode("").intern()
        );

    }

    // Decodes an obfuscated string literal; the first char is the per-string seed.
    private static String decode(String encoded) {

        char[] chars = encoded.toCharArray();
        char seed = chars[0];
        char[] decoded = new char[chars.length - 1];

        for (int i = 1; i < chars.length; i++) {
            // Index i runs from 1, so the output is one char shorter than the input; the casts
            // keep the low 16 bits of the long XOR.
            decoded[i - 1] = (char) (int) (chars[i] ^ i * seed ^ STRING_KEY);
        }

        return new String(decoded);
    }

}
