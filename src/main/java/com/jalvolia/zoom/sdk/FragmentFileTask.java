/*
 * Serves as a delayed callback for an AccessResultFragment and holds static helpers that read a
 * whole file into a byte array, optionally passing those bytes through AesCipher with a given key.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class FragmentFileTask implements Runnable
{
    private AccessResultFragment fragment;

    FragmentFileTask(AccessResultFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        // Skips the callback once the fragment is no longer added, so a late post after removal
        // does nothing.
        if (fragment.isAdded())
        {
            fragment.callback.onDelayElapsed();
        }
    }

    FragmentFileTask() {}

    static byte[] readPrivateFile(final Context context, final String fileName) throws Exception
    {
        return readStreamBytes(context.openFileInput(fileName));
    }

    private static byte[] readStreamBytes(final FileInputStream inputStream) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The buffer is sized to the file length; an empty file skips the loop and yields an empty
        // array.
        final byte[] buffer = new byte[(int) inputStream.getChannel().size()];

        while (inputStream.available() > 0) { bytes.write(buffer, 0, inputStream.read(buffer)); }
        inputStream.close();

        return bytes.toByteArray();
    }

    static byte[] decryptFile(final File file, final byte[] decryptionKey) throws Exception
    {
        final byte[] bytes = readStreamBytes(new FileInputStream(file));
        // The cipher is built per call from the key; any failure propagates as an exception.
        return new AesCipher(decryptionKey).decrypt(bytes);
    }

    static byte[] decryptPrivateFile(final Context context, final String fileName, final byte[] decryptionKey) throws Exception
    {
        final byte[] bytes = readStreamBytes(context.openFileInput(fileName));
        return new AesCipher(decryptionKey).decrypt(bytes);
    }
}
