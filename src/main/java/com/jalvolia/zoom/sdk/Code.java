/*
 * Keeps a small piece of SDK state, a version counter, a kind value and a SdkCore.InitRequest of
 * settings, in an encrypted file in app-private storage, with one static instance as the current
 * copy. The file name and AES key are both HMAC-SHA-256 values keyed by the SHA-256 of a random
 * seed kept in another private file. initialize and getKind load the instance lazily.
 * updateAndSave and consumeOne reread the file, change it through a Transform and call persist,
 * which replaces the instance and rewrites the file. Until something is loaded, the settings
 * getters return default values.
 */
package com.jalvolia.zoom.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.security.SecureRandom;

import com.google.gson.Gson;
import com.google.gson.JsonNull;

import org.json.JSONObject;

@SuppressWarnings("ForLoopReplaceableByForEach")
final class Code implements ZoomEncryptStrings {

    /**
     * Counter that must be above zero for initialize to report success; consumeOne lowers it and
     * updateAndSave sets it from the request.
     */
    private int version;
    private int kind;
    /**
     * Read by the static getters through getSettings, and directly by isReady.
     */
    private SdkCore.InitRequest settings;

    // Raw seed bytes, loaded from or created in a private file on first use.
    private static byte[] seedCache = null;

    /**
     * Shared by every static method; set lazily by initialize and getKind, and replaced by persist
     * after each update.
     */
    private static Code instance = null;

    // Reads the encrypted state file; a missing file gives an empty state.
    private Code(Context context) throws Exception {
        super();
        // Name and key both derive from the seed, so the seed file is read or created before the
        // state file is touched.
        String outputFileName = getFileName(context);
        byte[] aesKey = getFileKey(context);

        try {
            byte[] rawJson = FragmentFileTask.decryptPrivateFile(context, outputFileName, aesKey);
            // The text is decoded with the same charset name that persist uses to encode it.
            String json = new String(rawJson, 0, rawJson.length, decodeString(5, '\u91d5', 0).intern());
            JSONObject jo = new JSONObject(json);
            // The version key is required: a missing key makes getInt throw, and that exception
            // leaves the constructor, unlike a missing file.
            this.version = jo.getInt(decodeString(14, (char)11123, 5).intern());
            // The stored value is an index into SdkCore.InitMode.values(), 0 when absent; an
            // out-of-range index throws.
            this.kind = SdkCore.InitMode.values()[jo.optInt(decodeString(8, (char)50239, 19).intern(), 0)];
            // persist stores the settings as a JSON string inside the outer object, so they are
            // parsed a second time with Gson.
            String tmpRequest = jo.optString(decodeString(8, '\u6e8a', 27).intern(), null);

            if (tmpRequest != null) {
                this.settings = new Gson().fromJson(tmpRequest, SdkCore.InitRequest.class);
            } else {
                this.settings = new SdkCore.InitRequest();
            }

        } catch (FileNotFoundException fnf) {
            this.version = 0;
            this.settings = new SdkCore.InitRequest();
        }
    }

    // Falls back to default settings (and logs) when nothing has been loaded yet.
    private static SdkCore.InitRequest getSettings () {

        // Without a loaded instance the exception is built only to be logged, and defaults are
        // returned instead of failing the caller.
        if ((instance != null ? 1 : 0) != 1) {
            try {

                throw new RuntimeException(decodeString(16, '\0', 35).intern());
            }
            catch (Exception e) {
                ErrorLogger.log(e);
                return new SdkCore.InitRequest();
            }
        }
        return instance.settings;
    }

    // Loads the seed file, migrating it from the older file name if needed, or creates a random one.
    private static byte[] obtainSeed(Context context) throws Exception {
        // The seed file name mixes the package name with a value from the secure settings, so it
        // differs per device and app.
        final String androidId = Settings.Secure.getString(context.getContentResolver(), decodeString(10, '\0', 57).intern());
        final String fileNameIn = HashUtil.sha256Hex(
                context.getPackageName() + androidId + decodeString(10, '\0', 67).intern()
        );
        byte[] dataBlob = null;

        try {
            dataBlob = FragmentFileTask.readPrivateFile(context, fileNameIn);
        } catch (FileNotFoundException fnf) {
        }

        // If no file exists under the current name, a file named from the package name and two
        // fixed strings is tried. When found, it is copied under the current name so later reads
        // find it directly.
        if (dataBlob == null) {

            String inputFileNameGps = HashUtil.sha256Hex(
                    context.getPackageName() + decodeString(10, '\0', 57).intern() + decodeString(10, '\0', 67).intern()
            );

            try {

                dataBlob = FragmentFileTask.readPrivateFile(context, inputFileNameGps);

                try {
                    OutputStream outStream = context.openFileOutput(fileNameIn, Context.MODE_PRIVATE);
                    outStream.write(dataBlob);
                    outStream.close();
                } catch (FileNotFoundException fnf) {
                }
            } catch (FileNotFoundException fnf) {
            }
        }

        // With no seed anywhere, 32 to 160 random bytes are generated (nextInt(129) yields 0 to
        // 128) and written before being returned.
        if (dataBlob == null) {
            final SecureRandom random = new SecureRandom();
            final int len = random.nextInt((16 * 8) + 1);
            dataBlob = random.generateSeed(16 * 2 + len);

            // Unlike the migration copy above, a failed write here propagates to the caller.
            OutputStream outStream = context.openFileOutput(fileNameIn, Context.MODE_PRIVATE);
            outStream.write(dataBlob);
            outStream.close();

        }

        return dataBlob;
    }

    static byte[] getSeed(Context context) throws Exception {
        // The test is true only when the cache is set ('C' is 67); either way the caller gets the
        // SHA-256 of the raw seed, not the seed itself.
        if ((seedCache != null ? 'C' : 26) == 67) {
            return HashUtil.sha256(seedCache);
        }
        seedCache = obtainSeed(context);

        return HashUtil.sha256(seedCache);
    }

    /**
     * A load failure is printed and reported as false; instance then stays null, so a later call
     * tries again.
     */
    static boolean initialize(Context context) {
        try {
            if (instance == null) {
                instance = new Code(context);
            }

            if (instance.version <= 0) {
                return false;
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @SuppressLint("StaticFieldLeak")
    static void updateAndSave(final Context context, final int kind, final SdkCore.InitRequest request) {
        try {
            // The Transform changes a fresh Code read from disk, not the cached instance, so each
            // update starts from what is stored.
            Code.Transform transform = new Code.Transform() {
                @Override
                void apply(final Code matchTokens) {
                    matchTokens.kind = kind;
                    // The version comes from gpsPermitted, so a request with a value of zero or
                    // less makes later initialize calls return false.
                    matchTokens.version = request.gpsPermitted;
                    matchTokens.settings = request;
                }
            };
            Code code = new Code(context);
            transform.apply(code);
            persist(code, context);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @SuppressLint("StaticFieldLeak")
    static void consumeOne(final Context context) {
        try {
            Code.Transform transform = new Transform() {
                @Override
                final void apply(final Code matchTokens) {
                    // Only positive values are decremented, so the counter cannot go from 0 to -1.
                    if (matchTokens.version > 0) {
                        --matchTokens.version;
                    }
                }
            };
            Code code = new Code(context);
            transform.apply(code);
            persist(code, context);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * A load failure returns SdkCore.InitMode.MODE_OFFLINE without caching anything, so a later
     * call tries again.
     */
    static int getKind(Context context) {
        int kindValueA;
        try {
            if (instance == null) {
                instance = new Code(context);
            }

        } catch (Exception e) {
            return SdkCore.InitMode.MODE_OFFLINE;
        }
        kindValueA = instance.kind;

        return kindValueA;
    }

    /**
     * Each of these getters reads one settings field, or a field of a fresh default InitRequest
     * when nothing is loaded.
     */
    static boolean isEnabled() {
        return getSettings().sdkDebug;
    }

    static boolean isActive() {
        return getSettings().allowTracking;
    }

    static boolean isLocked() {
        return getSettings().livenessVerified;
    }

    /**
     * Inverted: true when sessionEnabled is false.
     */
    static boolean isDisabled() {
        return !getSettings().sessionEnabled;
    }

    static Double getScore() {
        return getSettings().startTime;
    }

    static int getCount() {
        return getSettings().dataSize;
    }

    /**
     * Unlike the getters above, this returns false when nothing is loaded instead of logging and
     * using defaults.
     */
    static boolean isReady() {
        boolean showSucessMessageValue;
        SdkCore.InitRequest settingsRequestValue;

        if ((instance != null ? 92 : 25) != 92) {
            return false;
        } else {
            settingsRequestValue = instance.settings;
        }

        showSucessMessageValue = settingsRequestValue.amEnabled;

        return showSucessMessageValue;
    }

    /**
     * The name is the hex HMAC-SHA-256 of a fixed string, keyed by the seed's SHA-256, so it stays
     * stable as long as the seed file does.
     */
    private static String getFileName(Context context) throws Exception {
        if (seedCache == null) {
            seedCache = obtainSeed(context);
        }

        String keyStr = HashUtil.hmacSha256Hex(
                HashUtil.sha256(seedCache),
                decodeString(13, '\0', 77).intern()
        );

        return keyStr;
    }

    /**
     * Same derivation as getFileName but with another fixed string and raw bytes, giving the AES
     * key; the test is true only when the cache is null.
     */
    private static byte[] getFileKey(Context context) throws Exception {

        if ((seedCache != null ? 3 : 'V') == 'V') {
            seedCache = obtainSeed(context);
        }

        byte[] keyStr = HashUtil.hmacSha256(
                HashUtil.sha256(seedCache),
                decodeString(14, '\ue89f', 90).intern()
        );
        return keyStr;
    }

    // Makes the given state current and writes it, encrypted and salted with random padding.
    private static void persist(Code code, Context context)
            throws Exception {

        // The cache is replaced before writing, so callers see the new state even if the write
        // then fails.
        instance = code;

        String jsonStr = null;

        JSONObject jo = new JSONObject();
        // Same decoded key as the constructor's getInt, since 11123 equals 0x2B73.
        jo.put(decodeString(14, '\u2b73', 5).intern(), code.version);
        Gson gson = new Gson();

        if ((code.settings == null ? '4' : 31) == 31) {
            jsonStr = gson.toJson(code.settings, code.settings.getClass());
        }

        else {
            // With null settings, the stored string is the JSON null literal.
            jsonStr = gson.toJson(JsonNull.INSTANCE);
        }

        jo.put(decodeString(8, '\u6e8a', 27).intern(), jsonStr);

        String randomDataIdentifierPart1 = decodeString(6, '\0', 51).intern();
        SecureRandom r = new SecureRandom();
        // Random padding of 16 to 48 bytes (nextInt(0x21) gives 0 to 32), hex-encoded under its
        // own key, so the file length varies between writes.
        String randomDataPart1 = HashUtil.toHex(r.generateSeed(16 + r.nextInt(0x21)));
        jo.put(randomDataIdentifierPart1, randomDataPart1);

        byte[] rawJson = jo.toString().getBytes(decodeString(5, '\u91d5', 0).intern());

        String outputFileName = getFileName(context);
        byte[] aesKey = getFileKey(context);
        // The encrypted bytes overwrite any earlier state under the seed-derived file name.
        byte[] clearText = new AesCipher(aesKey).encrypt(rawJson);

        OutputStream outStream = context.openFileOutput(outputFileName, Context.MODE_PRIVATE);
        outStream.write(clearText);
        outStream.close();
    }

    private static char[] keyTable = {};

    private static long keyMultiplier = 3201158595996073745L;

    // Decodes an obfuscated string stored in the key table.
    private static String decodeString(int len, char startKey, int startOffset) {
        // Each character is the table entry at startOffset + i, XORed with i times keyMultiplier
        // and with startKey, then cut to 16 bits.
        char[] strBuf = new char[len];
        int next = startKey;
        for (int i = 0; i < len; ++i) {
            strBuf[i] = (char) (keyTable[ startOffset + i ] ^ ((long) i) * keyMultiplier ^ next);
        }
        return new String(strBuf);
    }

    /**
     * Hook for one change to a freshly loaded Code before persist writes it.
     */
    static abstract class Transform {

        abstract void apply(Code matchTokens);
    }
}
