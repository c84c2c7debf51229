/*
 * Tracks the times of attempts in a shared static list and turns them into a timed lockout.
 * getLockoutEnd drops entries more than five minutes older than the newest one. When six remain,
 * or twelve if a manifest meta-data flag is set, it records a lockout start and clears the list.
 * isLockedOut compares the end, five minutes after that start, with the clock. init must run
 * first: several entry points return early until it has, and it restores earlier state from an
 * encrypted JSON file in the cache directory. Each change starts a low-priority StateWriter thread
 * that rewrites that file.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

final class LockoutLogger implements ZoomEncryptStrings {

    /**
     * Attempt times in epoch milliseconds, oldest first; null until init runs.
     */
    private static LinkedList<Long> timestamps;
    /**
     * Epoch milliseconds when the threshold was last reached; 0 means no lockout has been
     * recorded.
     */
    private static long lockoutStart;
    /**
     * Persisted flag: once flushAttempts sets it, later calls do nothing, and because it is saved
     * and reloaded this holds across restarts.
     */
    private static boolean flushing;

    // XOR-encoded string table and key used by decryptString
    private static char[] encodedChars = new char[]{};
    private static long decodeKey = 8755805293826047499L;

    private static String packageName = "";
    private static String androidId = "";
    private static boolean logEnabled = false;

    /**
     * A counter kept apart from the timestamp list; it is saved and restored with it and read by
     * isLockoutThreshold.
     */
    private static int failureCount = 0;
    private static boolean lockedOut = false;

    /**
     * Builds length chars from encodedChars starting at offset, each XORed with index times
     * decodeKey and with key; the char cast keeps only the low 16 bits.
     */
    private static String decryptString(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(chars);
    }

    /**
     * The initialized guard makes repeat calls keep the in-memory state; packageName and androidId
     * must be set before loadState because the file name and key derive from them.
     */
    static void init(Context context) {
        if (initialized) {
            return;
        }
        timestamps = new LinkedList<>();
        lockoutStart = 0;
        flushing = false;
        packageName = context.getPackageName();
        androidId = Settings.Secure.getString(context.getContentResolver(),
                decryptString(10, '\000', 0).intern());
        // True only when the file was read and parsed; addAttempts then ignores its calls.
        restored = loadState(context);
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (!(metaData == null)) {
                logEnabled = metaData.getBoolean(decryptString(12, '\000', 10).intern(), false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
            initialized = true;
            return;
        }
        initialized = true;
    }

    private static boolean restored = false;

    /**
     * Only appends the current time; the lockout check itself happens in getLockoutEnd.
     */
    static void recordAttempt(Context context) {
        if (!initialized) {
            return;
        }
        timestamps.add(new Date().getTime());
        Thread thread = new Thread(new StateWriter(context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Removes the newest entry, then appends the current time, so the count is unchanged but the
     * newest time is refreshed: [t1, t2] at time t3 becomes [t1, t3].
     */
    static void undoAttempt(Context context) {
        if (!initialized) {
            return;
        }
        if (!timestamps.isEmpty()) {
            timestamps.removeLast();
        }
        recordAttempt(context);
    }

    /**
     * Keeps only the three newest entries; unlike recordAttempt it does not check initialized.
     */
    static void flushAttempts(Context context) {
        if (flushing) return;

        flushing = true;
        while (timestamps.size() > 3) {
            timestamps.removeFirst();
        }
        Thread thread = new Thread(new StateWriter(context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static boolean initialized = false;

    /**
     * Adds count entries that all share the current time, and only when no saved state was
     * restored; a count of zero or less does nothing.
     */
    static void addAttempts(Context context, int count) {
        if (restored) {
            return;
        }
        if (count > 0) {
            EventLog.log(decryptString(37, '\000', 53).intern(), null);
            long timestamp = new Date().getTime();
            for (int i = 0; i < count; i++) {
                timestamps.add(timestamp);
            }
            Thread thread = new Thread(new StateWriter(context));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Unlike undoAttempt, this writes the file only when an entry was actually removed.
     */
    static void removeLastAttemptAndSave(Context context) {
        if (!initialized) {
            return;
        }
        if (!timestamps.isEmpty()) {
            timestamps.removeLast();
            Thread thread = new Thread(new StateWriter(context));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * The five-minute window is measured from the newest entry, not from now: with entries at 0,
     * 100000 and 350000, oldest is 50000, so only the entry at 0 is dropped. This relies on the
     * list being sorted.
     */
    static long getLockoutEnd(Context context) {
        if (!timestamps.isEmpty()) {
            // Size before pruning, compared afterwards to decide whether anything needs saving.
            long timestampRemoved = timestamps.size();
            long timestampCurrent = timestamps.peekLast();
            long oldest = timestampCurrent - 300000;
            while (!timestamps.isEmpty() &&
                    timestamps.peekFirst() < oldest) {
                timestamps.removeFirst();
            }
            long maxAttempts = 6;
            if (logEnabled) {
                maxAttempts = 12;
            }
            if (timestamps.size() >= maxAttempts) {
                lockoutStart = timestampCurrent;
                timestamps.clear();
            }
            if (timestamps.size() != timestampRemoved) {
                Thread thread = new Thread(new StateWriter(context));
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
        // lockoutStart is never cleared here, so this can return an end that has already passed;
        // isLockedOut compares it with the clock.
        if (lockoutStart != 0) {
            return lockoutStart + 300000;
        }
        return 0;
    }

    /**
     * With lockoutStart 1000000 the end is 1300000: at 1299999 this returns true, and at 1300000
     * it returns false.
     */
    static boolean isLockedOut(Context context) {
        long lockoutEnd;
        lockoutEnd = getLockoutEnd(context);
        if (lockoutEnd <= 0) {
            return false;
        }
        if (new Date().getTime() < lockoutEnd) {
            return true;
        }
        return false;
    }

    /**
     * SHA-256 of the package name, androidId and a fixed suffix; if either value changes, the old
     * file can no longer be decrypted.
     */
    private static byte[] getStateKey() throws Exception {
        return HashUtil.sha256(packageName + androidId +
                decryptString(11, '\000', 229).intern());
    }

    /**
     * Uses a different suffix from getStateKey, so the file name does not reveal the key.
     */
    private static String getStateFileName() throws Exception {
        return HashUtil.sha256Hex(packageName + androidId +
                decryptString(21, (char) 14382, 208).intern());
    }

    /**
     * Returns true only on full success: a missing file returns false silently, and other errors
     * are logged. Missing JSON keys default to an empty list, 0 or false.
     */
    private static boolean loadState(Context context) {
        try {
            byte[] key = getStateKey();
            File file = new File(context.getCacheDir(), getStateFileName());
            byte[] fileData = FragmentFileTask.decryptFile(file, key);
            String jsonString = new String(fileData, 0, fileData.length,
                    decryptString(5, '\000', 115).intern());
            JSONObject json = new JSONObject(jsonString);

            timestamps.clear();
            JSONArray timestampsArray = json.optJSONArray(
                    decryptString(12, '\u2932', 120).intern());
            if (!(timestampsArray == null)) {
                for (int i = 0; i < timestampsArray.length(); i++) {
                    timestamps.add(timestampsArray.getLong(i));
                }
                // getLockoutEnd treats the first entry as the oldest and the last as the newest,
                // so the order must be restored here.
                Collections.sort(timestamps);
            }

            lockoutStart = json.optLong(decryptString(15, '\000', 132).intern(), 0);
            flushing = json.optBoolean(decryptString(11, (char) 32866, 147).intern(), false);
            failureCount = json.optInt(decryptString(22, (char) 37642, 158).intern(), 0);
            lockedOut = json.optBoolean(decryptString(22, '\000', 180).intern(), false);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            Log.e(decryptString(7, '\000', 22).intern(), decryptString(24, '\000', 90).intern() +
                    e.getMessage() + decryptString(1, '\uc4d1', 114).intern() +
                    e.getStackTrace());
            return false;
        }
    }

    /**
     * Writes the current state without changing anything.
     */
    static void persistState(Context context) {
        Thread thread = new Thread(new StateWriter(context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * True from four failures on.
     */
    static boolean isLockoutThreshold() {
        if (failureCount > 3) {
            return true;
        }
        return false;
    }

    static boolean isLocked() {
        return lockedOut;
    }

    static void setLockedOut(Context context) {
        lockedOut = true;
        Thread thread = new Thread(new StateWriter(context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    static void clearLockedOut(Context context) {
        lockedOut = false;
        Thread thread = new Thread(new StateWriter(context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    static void resetFailures(Context context) {
        failureCount = 0;
        Thread thread = new Thread(new StateWriter(context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Clears the counter and the flag in one write; timestamps and lockoutStart are left as they
     * are.
     */
    static void reset(Context context) {
        failureCount = 0;
        lockedOut = false;
        Thread thread = new Thread(new StateWriter(context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Captures only the cache directory; it reads the static fields when the thread runs, so it
     * writes whatever they hold then, which may include changes made after it was created.
     */
    static final class StateWriter implements Runnable {
        private File cacheDir;

        StateWriter(Context context) {
            this.cacheDir = context.getCacheDir();
        }

        @Override
        public final void run() {
            try {
                File cacheDir = this.cacheDir;
                JSONObject json = new JSONObject();
                JSONArray timestampArray = new JSONArray();
                for (long timestamp : timestamps) {
                    timestampArray.put(timestamp);
                }
                // These keys must match the ones loadState reads, or saved state will not restore.
                json.put(decryptString(12, '\u2932', 120).intern(), timestampArray);
                json.put(decryptString(15, '\000', 132).intern(), lockoutStart);
                json.put(decryptString(11, (char) 32866, 147).intern(), flushing);
                json.put(decryptString(22, (char) 37642, 158).intern(), failureCount);
                json.put(decryptString(22, '\000', 180).intern(), lockedOut);
                // Random-length padding so the encrypted file size varies
                SecureRandom random = new SecureRandom();
                // nextInt(129) yields 0 to 128, so 16 to 144 random bytes are generated.
                byte[] randomBytes = random.generateSeed(random.nextInt(129) + 16);
                // Stored under a key that loadState never reads.
                json.put(decryptString(6, '\ucb3b', 202).intern(), HashUtil.toHex(randomBytes));

                byte[] key = getStateKey();
                File file = new File(cacheDir, getStateFileName());
                byte[] details = json.toString().getBytes(decryptString(5, '\000', 115).intern());
                AesCipher cipher = new AesCipher(key);
                byte[] encryptedDetails = cipher.encrypt(details);
                // FileOutputStream truncates any existing file, so each write replaces the whole
                // state.
                OutputStream outputStream = new FileOutputStream(file);
                outputStream.write(encryptedDetails);
                outputStream.close();
            } catch (Exception e) {
                Log.e("ZoomSDK", "Lockout logging failed: " + e.getMessage());
            }
        }
    }
}
