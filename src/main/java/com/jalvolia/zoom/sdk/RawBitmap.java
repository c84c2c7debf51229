/*
 * Holds a raw pixel buffer with its dimensions in Serializable form and rebuilds an Android Bitmap
 * from it on demand.
 */
package com.jalvolia.zoom.sdk;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.nio.ByteBuffer;

final class RawBitmap implements Serializable {

    private byte[] pixels;

    private int width;

    private int height;

    RawBitmap(byte[] imgBuf, int imgWidth, int imgHeight) {

        this.pixels = imgBuf;
        this.width = imgWidth;
        this.height = imgHeight;

    }

    /**
     * RGB_565 uses 2 bytes per pixel, so pixels needs at least width*height*2 bytes, or
     * copyPixelsFromBuffer throws.
     */
    final Bitmap toBitmap() {

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));

        return bmp;

    }

}
