/*
 * Extends CameraPreview with overrides that do no camera work. getView returns null, and reset,
 * onFaceFound and stop only advance the shared flipState and scratchIndex counters. The
 * constructor always throws, so no instance is built. isCameraSupported answers from the parity of
 * those counters.
 */
package com.jalvolia.zoom.sdk;

import android.view.View;

final class ZoomPlaceholderView extends CameraPreview {
    // State for the opaque branch conditions below.
    private static int scratchIndex;
    private static int flipState = 1;

    private static int seedOffset = 48;

    private int hashCodeOfSuper() {
        return super.hashCode();
    }

    /**
     * True only when flipState is even. From the initial flipState of 1, the step is 110, so the
     * first call returns false and sets scratchIndex to 110.
     */
    static boolean isCameraSupported() {
        int step = flipState + 109;
        scratchIndex = step % 128;
        return (step % 2 != 0 ? 79 : 60) != 60;
    }

    @Override
    final void reset() {
        int step = flipState + 69;
        scratchIndex = step % 128;
        int parity = step % 2;
    }

    @Override
    public final View getView() {
        int step = scratchIndex + 87;
        flipState = step % 128;
        if ((step % 2 == 0 ? 85 : 97) == 85) {
            ((ZoomPlaceholderView) null).hashCodeOfSuper();
        }
        int next = scratchIndex + 51;
        flipState = next % 128;
        int parity = next % 2;
        // No view is supplied, so callers get null.
        return null;
    }

    ZoomPlaceholderView() {
        // Construction always ends in an exception.
        throw new RuntimeException(decodeString("").intern());
    }

    /** Shifts the 13 characters by a fixed offset and returns them in reverse order. */
    private static String decodeString(String str) {
        int step = scratchIndex + 65;
        flipState = step % 128;
        char[] charArray;
        char[] cArr;
        int i;
        if ((step % 2 == 0 ? 90 : 8) != 8) {
            charArray = str.toCharArray();
            cArr = new char[58];
            i = 1;
        } else {
            charArray = str.toCharArray();
            cArr = new char[13];
            i = 0;
        }
        // Each of the 13 characters is raised by 150 and lowered by seedOffset, a net shift of 102
        // with seedOffset 48.
        while (i < 13) {
            cArr[i] = (char) (charArray[i] + 150);
            cArr[i] -= seedOffset;
            i++;
            int next = flipState + 101;
            scratchIndex = next % 128;
            int parity = next % 2;
        }
        char[] copy = new char[13];
        System.arraycopy(cArr, 0, copy, 0, 13);
        System.arraycopy(copy, 0, cArr, 0, 13);
        System.arraycopy(copy, 13, cArr, 0, 0);
        char[] reversed = new char[13];
        int j = 0;
        // Copies the shifted characters in reverse order, so cArr[12] becomes the first character.
        while (j < 13) {
            int next = scratchIndex + 123;
            flipState = next % 128;
            if ((next % 2 == 0 ? 90 : 99) != 99) {
                reversed[j] = cArr[(44 >>> j) % 0];
                j += 44;
            } else {
                reversed[j] = cArr[13 - j - 1];
                j++;
            }
            int last = scratchIndex + 111;
            flipState = last % 128;
            int parity = last % 2;
        }
        return new String(reversed);
    }

    @Override
    protected final void onFaceFound() {
        int step = scratchIndex + 109;
        flipState = step % 128;
        int parity = step % 2;
    }

    @Override
    public final void stop() {
        int step = scratchIndex + 63;
        flipState = step % 128;
        if ((step % 2 == 0 ? 37 : 71) != 71) {
            int trap = 45 / 0;
        }
    }
}
