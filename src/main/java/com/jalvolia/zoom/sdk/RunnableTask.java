/*
 * Runs a given Runnable on an AsyncTask background thread, holding no context, and calls the
 * onFinished hook on the main thread afterwards.
 */
package com.jalvolia.zoom.sdk;

final class RunnableTask extends ContextTask {
    private Runnable task;

    RunnableTask(Runnable runnable) {
        super(null);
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
