package com.jalvolia.zoom.sdk;

/**
 * Bridge for objects the native library builds.
 */
class JNI
{
    // Called from native code
    static Object a(final byte[] data, final int orientation, final int isSpoof) { return new RawBitmap(data, orientation, isSpoof); }
}
