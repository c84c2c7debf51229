package com.jalvolia.zoom.sdk;

import android.content.Context;

/**
 * Behaves the same as RunnableTask: it runs the Runnable in the background and has no context.
 */
final class RunnableTaskAlt extends ContextTask {
    private Runnable task;

    RunnableTaskAlt(Runnable runnable) {
        super((Context) null);
        this.task = runnable;
    }

    @Override
    protected final void onPostExecute(Void result) {
        super.finishTask();
    }

    @Override
    final void runInBackground() {
        this.task.run();
    }

    @Override
    protected final Void doInBackground(Void... params) {
        this.runInBackground();
        return null;
    }
}
