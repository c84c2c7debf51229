package com.jalvolia.zoom.sdk;

/** Queued on the serial executor before the native settings; no preparation step of its own is known here. */
final class PrepareRunnable implements Runnable {
    /**
     * The body is empty, so running this changes no state.
     */
    @Override
    public void run() {
    }
}
