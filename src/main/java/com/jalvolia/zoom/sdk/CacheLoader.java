/*
 * Resends a stored enrollment payload through SdkCore.sendRequest, passing a CacheCallback built
 * from the same payload and context so that the request's outcome decides what is cached next.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;

final class CacheLoader implements Runnable {
    private EnrollmentPayload secretFile;
    private boolean useCache;
    private Context context;

    CacheLoader(EnrollmentPayload payload, boolean useCache, Context context) {
        this.secretFile = payload;
        this.useCache = useCache;
        this.context = context;
    }

    @Override
    public final void run() {
        SdkCore.sendRequest(this.secretFile, this.useCache, new TempCacheFiles.CacheCallback(this.context, this.secretFile));
    }
}
