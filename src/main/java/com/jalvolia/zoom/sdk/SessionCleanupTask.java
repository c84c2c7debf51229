/*
 * Background task that initializes SecureFileStore storage with its context, prints any Throwable
 * instead of propagating it, and then drops its context and resource references.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;

/**
 * Light weight task to make sure session resources are nulled.
 */
final class SessionCleanupTask extends ContextTask {

    private SecureFileStore sessionResource = null;
    public SessionCleanupTask(Context applicationContext, SecureFileStore sessionResource) {
        super(applicationContext);
    }

    @Override
    void runInBackground() {
        try {
            SecureFileStore.initStorage(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        context = null;
        sessionResource = null;
    }
}
