/*
 * Supplies empty bodies for five ProcessingListener callbacks so a subclass overrides only
 * onProgress, since the other four are final and cannot be overridden.
 */
package com.jalvolia.zoom.sdk;

/**
 * Empty default implementations of the scanner callbacks.
 */
abstract class AbstractCallbacks implements ProcessingController.ProcessingListener {

    @Override
    public final void onTimeout() {
    }

    @Override
    public void onProgress(ZoomExitReason phase, FaceStatus data) {
    }

    @Override
    public final void onGlassesDetected() {
    }

    @Override
    public final void onFailure(boolean isWrongFace) {
    }

    @Override
    public final void onResultImage(byte[] result) {
    }
}
