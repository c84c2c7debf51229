/*
 * Receives the result of a cached-events upload and ignores it, so neither success nor failure
 * changes the already deleted cache.
 */
package com.jalvolia.zoom.sdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class EventUploadListener implements Callback {

    EventUploadListener() {}

    @Override
    public final void onFailure(Call call, IOException e) {
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
    }
}
