/*
 * Base AsyncTask that keeps only the application context and sends background work to
 * runInBackground. When the work completes, onPostExecute calls the onFinished hook on the main
 * thread, which subclasses may override.
 */
package com.jalvolia.zoom.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.MainThread;

abstract class ContextTask extends AsyncTask<Void, Void, Void> {
    @SuppressLint({"StaticFieldLeak"})
    protected Context context = null;

    /**
     * Lets subclasses that override onPostExecute still reach the onFinished hook.
     */
    protected final void finishTask() {
        this.onFinished();
    }

    @Override
    protected void onPostExecute(Void result) {
        this.onFinished();
    }

    ContextTask(Context context) {
        if (context != null) {
            // Storing the application context instead of the given one keeps the task from holding
            // a screen's context while it runs.
            this.context = context.getApplicationContext();
        }

    }

    @MainThread
    protected void onFinished() {
    }

    abstract void runInBackground();

    @Override
    protected Void doInBackground(Void... params) {
        this.runInBackground();
        return null;
    }
}
