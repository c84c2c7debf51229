/*
 * Keeps an enrollment payload on disk when sending it fails and resends it after a later success.
 * CacheCallback handles each send's outcome: on failure it starts CacheFileWriter, which encrypts
 * the payload with a key derived from Code.getSeed and the file name and writes it under a random
 * name with a fixed prefix. On success it starts CacheFileReader, which takes one such file
 * through loadCacheFile and resends it via CacheLoader on a low-priority thread, whose own outcome
 * repeats the cycle, so each success drains at most one file.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

final class TempCacheFiles {

    final static class Phase {
        public static final int STEP_ONE = 1;
        public static final int STEP_TWO = 2;
        public static final int STEP_THREE = 3;
        public static final int STEP_FOUR = 4;
        private static final int[] VALUES = new int[]{STEP_ONE, STEP_TWO, STEP_THREE, STEP_FOUR, 5};

        /**
         * Returns a copy so callers cannot alter the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected Phase() {
        }
    }

    static final class CacheFileWriter extends ContextTask {
        private EnrollmentPayload secretFile;

        CacheFileWriter(Context context, EnrollmentPayload payload) {
            super(context);
            this.secretFile = payload;
        }

        // Writes the payload encrypted into a randomly named file in the cache directory.
        @Override
        final void runInBackground() {
            SecureRandom random = new SecureRandom();
            // nextInt(23) yields 0 to 22, so the seed is 22 to 44 bytes long.
            int seedLength = random.nextInt(23) + 22;
            byte[] nameSeed = random.generateSeed(seedLength);
            String fileName = "temp_minr9h493v" + HashUtil.toHex(nameSeed);
            File cacheFile = new File(this.context.getCacheDir(), fileName);

            try {
                byte[] payloadBytes = this.secretFile.toBytes();
                // The key depends on the file name, so loadCacheFile must rebuild it from the same
                // seed and name; a renamed file would give a different key.
                byte[] key = HashUtil.hmacSha256(Code.getSeed(this.context), "Cached file secret for " + fileName);
                byte[] encrypted = (new AesCipher(key)).encrypt(payloadBytes);
                try (OutputStream stream = new FileOutputStream(cacheFile)) {
                    stream.write(encrypted);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Drops the payload reference once the write has finished or failed.
            this.secretFile = null;
        }
    }

    static final class CacheFileReader extends ContextTask {
        CacheFileReader(Context context) {
            super(context);
        }

        // Loads a cached payload, if any, and resends it on a low-priority thread.
        @Override
        final void runInBackground() {
            Context appContext = this.context.getApplicationContext();
            EnrollmentPayload payload = loadCacheFile(appContext);
            if (payload != null) {
                appContext = appContext.getApplicationContext();
                Runnable loader = new CacheLoader(payload, true, appContext);
                Thread thread = new PriorityThread(loader);
                // PriorityThread lowers its own priority again when it runs.
                thread.setPriority(1);
                thread.start();
            }

        }
    }

    static final class CacheCallback extends SdkCore.Outcome {
        private final Context appContext;
        private final EnrollmentPayload secretFile;

        CacheCallback(Context context, EnrollmentPayload payload) {
            // Keeping the application context lets the tasks started from this callback run
            // without holding a screen's context.
            this.appContext = context.getApplicationContext();
            this.secretFile = payload;
        }

        @Override
        public final void onSuccess() {
            (new TempCacheFiles.CacheFileReader(this.appContext)).execute();
        }

        @Override
        public final void onFailure() {
            (new TempCacheFiles.CacheFileWriter(this.appContext, this.secretFile)).execute();
        }
    }

    // Decrypts the first cached payload file found; the file is deleted afterwards in any case.
    private synchronized static EnrollmentPayload loadCacheFile(Context context) {
        // The method is synchronized on the class, so two readers cannot both pick the same file
        // before it is deleted.
        File cacheFile = null;
        // listFiles returns null when the directory cannot be read, which leaves no file to load.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            File[] fileList = files;
            int count = files.length;

            // Takes the first match in listing order, which the platform does not guarantee to be
            // the oldest file.
            for (int i = 0; i < count; ++i) {
                File file = fileList[i];
                if (file.getName().startsWith("temp_minr9h493v")) {
                    cacheFile = file;
                    break;
                }
            }
        }

        EnrollmentPayload payload = null;
        if (cacheFile != null) {
            try {
                String fileName = cacheFile.getName();
                byte[] decrypted = FragmentFileTask.decryptFile(cacheFile, HashUtil.hmacSha256(Code.getSeed(context), "Cached file secret for " + fileName));
                payload = EnrollmentPayload.fromBytes(decrypted);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Deleting in finally also discards a corrupt or undecryptable file, so it is not
                // retried on every later success.
                cacheFile.delete();
            }
        }

        return payload;
    }
}
