/*
 * Pairs an initialize callback with its result so AsyncTask.execute can deliver it later on a
 * background thread.
 */
package com.jalvolia.zoom.sdk;

final class CompletionTask implements Runnable {
  private ZoomSDK.InitializeCallback callback;
  private boolean succeeded;

  CompletionTask(ZoomSDK.InitializeCallback callback, boolean succeeded)
  {
    this.callback = callback;
    this.succeeded = succeeded;
  }

  @Override
  public final void run()
  {
    // Every caller checks that the callback is non-null before creating this task, so the call
    // here needs no check.
    callback.onCompletion(succeeded);
  }
}
