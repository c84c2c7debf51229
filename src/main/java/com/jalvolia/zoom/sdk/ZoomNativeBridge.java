/*
 * Wraps the native engine. It copies a tree of packaged assets into the app cache directory, loads
 * the native library, hands the asset location and client details to native code, and exposes
 * native calls as typed Java results. initialize does this synchronously, while extractAssetsAsync
 * does the copy and load through a task on the thread pool and registers the directory when that
 * task finishes. The getters turn native int codes into enum constants by ordinal, so each enum's
 * order must match the native numbering. Most methods also advance two static counters, kept in
 * 0..127, whose parity selects between branches.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ZoomNativeBridge implements ZoomEncryptStrings {
    /**
     * Set only after loadLibrary returns. It is read under the class lock in loadNativeLibrary, so
     * once it is set, later calls skip the load.
     */
    private static boolean libraryLoaded;
    /**
     * Holds the path of the extracted asset directory. It stays null until extraction completes
     * and is reset to null if that directory later disappears.
     */
    private static String cacheDir;
    /**
     * Subtracted from every char that decodeString builds.
     */
    private static int cipherKey = 171;
    /**
     * stateCounter and stateIndex are each assigned as (the other + a small constant) % 128 and
     * start at 0 and 1, so both always stay in 0..127; for example, the static block sets
     * stateIndex to (0 + 77) % 128 = 77.
     */
    private static int stateCounter;
    private static int stateIndex = 1;

    static {
        int i = stateCounter + 77;
        stateIndex = i % 128;
        if ((i % 2 == 0 ? 56 : 74) != 74) {
            int i2 = 70 / 0;
        }
    }

    /**
     * Forwards both strings to native A. CacheExtractTask calls this with the decoded key and the
     * extracted directory.
     */
    static void setAssetDir(String str, String str2) {
        int i = stateCounter + 31;
        stateIndex = i % 128;
        if (i % 2 != 0) {
        }
        A(str, str2);
        int i2 = stateIndex + 101;
        stateCounter = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Runs the locked extraction and lets any IOException reach the caller; CacheExtractTask turns
     * that exception into a cancel.
     */
    static void extractAssets(Context context) throws IOException {
        int i = stateIndex + 21;
        stateCounter = i % 128;
        int i2 = i % 2;
        extractAssetsInternal(context);
        int i3 = stateIndex + 77;
        stateCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 0 : 1) != 1) {
            int i4 = 38 / 0;
        }
    }

    /**
     * Returns the extracted directory path, or null if extraction has not yet completed.
     */
    static String getCacheDir() {
        int i = stateIndex + 49;
        stateCounter = i % 128;
        String dir;
        if ((i % 2 != 0 ? 11 : 8) != 11) {
            dir = cacheDir;
        } else {
            dir = cacheDir;
            int length = ((Object[]) null).length;
        }
        int i2 = stateIndex + 7;
        stateCounter = i2 % 128;
        if ((i2 % 2 != 0 ? 76 : 4) != 76) {
            return dir;
        }
        int i3 = 86 / 0;
        return dir;
    }

    /**
     * Counter parity picks one of two fixed argument sets for decodeString. initialize interns the
     * result and passes it to native A as the directory name.
     */
    private static String decodeAssetDirName() {
        int i = stateCounter + 23;
        stateIndex = i % 128;
        int rotation;
        int length;
        int offset;
        if ((i % 2 == 0 ? 74 : 48) != 74) {
            rotation = 11;
            length = 38;
            offset = 258;
        } else {
            rotation = 36;
            length = 72;
            offset = 7067;
        }
        return decodeString(rotation, false, length, offset, "").intern();
    }

    /**
     * Native H returns an index into MatchResult.values(); a value outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    static MatchResult getMatchResult() {
        int i = stateCounter + 11;
        stateIndex = i % 128;
        int i2 = i % 2;
        int nativeSessionStatusCode = H();
        MatchResult matchResult = MatchResult.values()[nativeSessionStatusCode];
        int i3 = stateIndex + 91;
        stateCounter = i3 % 128;
        int i4 = i3 % 2;
        return matchResult;
    }

    /**
     * Maps the code from native N to SecurityErrorType by ordinal, with the same range rule as
     * getMatchResult.
     */
    static SecurityErrorType getResultCode() {
        SecurityErrorType securityErrorType;
        int i = stateIndex + 71;
        stateCounter = i % 128;
        if ((i % 2 != 0 ? 1 : 0) != 1) {
            int nativeResultCode = N();
            securityErrorType = SecurityErrorType.values()[nativeResultCode];
        } else {
            int nativeResultCode2 = N();
            securityErrorType = SecurityErrorType.values()[nativeResultCode2];
            ((ZoomNativeBridge) null).superHashCode();
        }
        int i6 = stateCounter + 51;
        stateIndex = i6 % 128;
        int i7 = i6 % 2;
        return securityErrorType;
    }

    /**
     * Returns at once. Extraction and library loading run on AsyncTask's thread pool, and the
     * directory reaches native code only from the task's onFinished.
     */
    static void extractAssetsAsync(Context context) {
        new CacheExtractTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        int i = stateIndex + 49;
        stateCounter = i % 128;
        int i2 = i % 2;
    }

    /**
     * Synchronous setup whose order matters. Native calls need the library loaded first, and
     * cacheDir is filled only by extraction, so extraction must come before the call to A.
     */
    static void initialize(Context context) {
        try {
            extractAssetsInternal(context);
        } catch (IOException e) {
            throw new RuntimeException(decodeString(4, true, 47, 267, "").intern());
        }
        int i = stateCounter + 107;
        stateIndex = i % 128;
        if (i % 2 == 0) {
        }
        loadNativeLibrary();
        A(decodeAssetDirName(), cacheDir);
        Context applicationContext = context.getApplicationContext();
        // The four client details are sent to native s as key/value pairs by a RunnableTask queued
        // on AsyncTask's serial executor, not on the calling thread.
        RunnableTask runnable = new RunnableTask(new Runnable() {
            @Override
            public final void run() {
                s("fnkey_ZOOMSDK_VERSION", ZoomSDK.version());
                s("fnkey_ZOOMSDK_CLIENT_PACKAGE", applicationContext.getPackageName());
                s("fnkey_ZOOMSDK_CLIENT_APPTOKEN", SdkController.licenseKey);
                s("fnkey_ZOOMSDK_DEVICEMODEL", Build.MODEL);
            }
        });
        runnable.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        int i2 = stateCounter + 85;
        stateIndex = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Synchronized so two threads cannot both pass the flag check and load twice. Because the flag
     * is set only after loadLibrary returns, a load that throws leaves it false and a later call
     * tries again.
     */
    static synchronized void loadNativeLibrary() {
        int i = stateCounter + 1;
        stateIndex = i % 128;
        int i2 = i % 2;
        if (i2 != 0) {
            if (libraryLoaded) {
                return;
            }
        } else {
            boolean loaded = libraryLoaded;
            ((ZoomNativeBridge) null).superHashCode();
            if (loaded) {
                return;
            }
        }
        System.loadLibrary("");
        libraryLoaded = true;
        int i3 = stateCounter + 63;
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Locked on the class, so initialize and CacheExtractTask cannot copy into the directory at
     * the same time.
     */
    private static synchronized void extractAssetsInternal(Context context) throws IOException {
        // A remembered directory that no longer exists, for example after the app cache is
        // cleared, is forgotten so that the copy below runs again.
        if (cacheDir != null && (!new File(cacheDir).exists() ? 2 : 4) != 4) {
            cacheDir = null;
            int i = stateCounter + 125;
            stateIndex = i % 128;
            if (i % 2 != 0) {
            }
        }
        if (cacheDir == null) {
            // The target directory is the app cache path followed by two decoded segments; mkdirs
            // creates any missing parent directories.
            StringBuilder sb = new StringBuilder();
            sb.append(context.getCacheDir().getPath());
            sb.append(decodeString(1, false, 1, 218, "").intern());
            sb.append(decodeString(4, true, 16, 251, "").intern());
            String dirPath = sb.toString();
            new File(dirPath).mkdirs();
            // The asset root name is decoded once for the source and again, with identical
            // arguments, for the destination, so the copied tree keeps its root name under
            // dirPath.
            String assetRoot = decodeString(14, true, 26, 279, "").intern();
            StringBuilder sb3 = new StringBuilder();
            sb3.append(dirPath);
            sb3.append(decodeString(1, false, 1, 218, "").intern());
            sb3.append(decodeString(14, true, 26, 279, "").intern());
            copyAssetTree(context.getAssets(), assetRoot, sb3.toString());
            // Assigned only after copyAssetTree returns, so an IOException leaves cacheDir null
            // and the next call copies again.
            cacheDir = dirPath;
            int i2 = stateCounter + 113;
            stateIndex = i2 % 128;
            if (i2 % 2 == 0) {
            }
        }
    }

    // Copies a single asset file, or recursively a whole asset directory, to the target path.
    private static void copyAssetTree(AssetManager assetManager, String str, String str2) throws IOException {
        InputStream inputStream;
        try {
            // An asset directory cannot be opened as a stream and throws FileNotFoundException,
            // which is what sends a path to the directory branch below.
            inputStream = assetManager.open(str, 2);
        } catch (FileNotFoundException unused) {
            inputStream = null;
        }
        if (inputStream != null) {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(str2));
            // A 2 MiB (2 × 1024 × 1024) buffer, reused for every read of this one file.
            byte[] bArr = new byte[2097152];
            while (true) {
                int read = inputStream.read(bArr);
                char c = '4';
                // The loop stops as soon as read returns 0 or -1 at the end of the stream.
                if ((read > 0 ? ';' : '4') != ';') {
                    break;
                }
                int i = stateCounter + 121;
                stateIndex = i % 128;
                if (i % 2 == 0) {
                    c = 31;
                }
                if (c != 31) {
                    bufferedOutputStream.write(bArr, 0, read);
                } else {
                    bufferedOutputStream.write(bArr, 1, read);
                }
            }
            bufferedOutputStream.close();
            inputStream.close();
            return;
        }
        // Each child path is the parent, a decoded segment and the child name on both sides, so
        // the destination mirrors the asset layout. An empty listing leaves just an empty
        // directory.
        String[] list = assetManager.list(str);
        new File(str2).mkdirs();
        for (String str3 : list) {
            StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append(decodeString(1, false, 1, 218, "").intern());
            sb.append(str3);
            String obj = sb.toString();
            StringBuilder sb2 = new StringBuilder();
            sb2.append(str2);
            sb2.append(decodeString(1, false, 1, 218, "").intern());
            sb2.append(str3);
            copyAssetTree(assetManager, obj, sb2.toString());
        }
        int i2 = stateIndex + 65;
        stateCounter = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Maps the code from native D to ZoomExitReason by ordinal; a code outside the enum's range
     * throws ArrayIndexOutOfBoundsException.
     */
    static ZoomExitReason getZoomExitReason() {
        int i = stateCounter + 11;
        stateIndex = i % 128;
        ZoomExitReason zoomExitReason;
        if ((i % 2 == 0 ? 0 : 1) != 0) {
            int nativeExitReasonCode = D();
            zoomExitReason = ZoomExitReason.values()[nativeExitReasonCode];
        } else {
            int nativeExitReasonCode2 = D();
            zoomExitReason = ZoomExitReason.values()[nativeExitReasonCode2];
            int length = ((Object[]) null).length;
        }
        return zoomExitReason;
    }

    /**
     * Maps the code from native B to FaceStatus by ordinal, with the same range rule as the other
     * getters.
     */
    static FaceStatus getZoomStatus() {
        int i = stateIndex + 75;
        stateCounter = i % 128;
        FaceStatus faceStatus;
        if ((i % 2 != 0 ? 0 : 1) != 0) {
            int nativeFaceStatusCode = B();
            faceStatus = FaceStatus.values()[nativeFaceStatusCode];
        } else {
            int nativeFaceStatusCode2 = B();
            faceStatus = FaceStatus.values()[nativeFaceStatusCode2];
            int i2 = 68 / 0;
        }
        int i3 = stateIndex + 29;
        stateCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 45 : 60) != 45) {
            return faceStatus;
        }
        int i4 = 71 / 0;
        return faceStatus;
    }

    static LivenessState getLivenessState() {
        int i = stateCounter + 43;
        stateIndex = i % 128;
        int i2 = i % 2;
        int nativeLivenessCode = I();
        LivenessState livenessState = LivenessState.values()[nativeLivenessCode];
        int i3 = stateIndex + 65;
        stateCounter = i3 % 128;
        if (i3 % 2 == 0) {
        }
        return livenessState;
    }

    static LivenessState getLivenessStateAlt() {
        int i = stateCounter + 5;
        stateIndex = i % 128;
        int i2 = i % 2;
        int nativeLivenessStateAlt = G();
        LivenessState livenessState = LivenessState.values()[nativeLivenessStateAlt];
        int i3 = stateCounter + 99;
        stateIndex = i3 % 128;
        if (i3 % 2 != 0) {
            return livenessState;
        }
        int i4 = -1 / 0;
        return livenessState;
    }

    /**
     * Indexes by ordinal rather than through byCode; the two agree only because each
     * GlassesScoreCode code equals its ordinal.
     */
    static GlassesScoreCode getGlassesScoreCode() {
        GlassesScoreCode glassesScoreCode;
        int i = stateCounter + 87;
        stateIndex = i % 128;
        int i2 = i % 2;
        if (i2 != 0) {
            int nativeGlassesScoreCode = E();
            glassesScoreCode = GlassesScoreCode.values()[nativeGlassesScoreCode];
        } else {
            int nativeGlassesScoreCode2 = E();
            glassesScoreCode = GlassesScoreCode.values()[nativeGlassesScoreCode2];
            int i4 = 3 / 0;
        }
        int i3 = stateCounter + 1;
        stateIndex = i3 % 128;
        if (i3 % 2 != 0) {
            return glassesScoreCode;
        }
        int length = ((Object[]) null).length;
        return glassesScoreCode;
    }

    /**
     * Returns the float from native F unchanged, whichever branch runs.
     */
    static float readFloatValue() {
        float nativeFloatValue;
        int i = stateCounter + 17;
        stateIndex = i % 128;
        if ((i % 2 == 0 ? '5' : '0') != '5') {
            nativeFloatValue = F();
        } else {
            nativeFloatValue = F();
            int length = ((Object[]) null).length;
        }
        return nativeFloatValue;
    }

    /**
     * Copies native J's Object[] into a RawBitmap[] of the same length. Any element that is not a
     * RawBitmap throws ClassCastException, and an empty array gives an empty result.
     */
    static RawBitmap[] getTrackingResults() {
        int i = stateCounter + 37;
        stateIndex = i % 128;
        int i2 = i % 2;
        Object[] nativeTrackingResults = J();
        RawBitmap[] rawBitmapArr = new RawBitmap[nativeTrackingResults.length];
        int i3 = 0;
        int i4 = stateIndex + 13;
        stateCounter = i4 % 128;
        int i5 = i4 % 2;
        for (; i3 < nativeTrackingResults.length; i3++) {
            int i6 = stateIndex + 25;
            stateCounter = i6 % 128;
            int i7 = i6 % 2;
            rawBitmapArr[i3] = (RawBitmap) nativeTrackingResults[i3];
        }
        return rawBitmapArr;
    }

    /**
     * Decodes with the same arguments as one branch of decodeAssetDirName; CacheExtractTask passes
     * the result to native A as its first argument.
     */
    static String getSessionStringKey() {
        int i = stateIndex + 89;
        stateCounter = i % 128;
        if (i % 2 != 0) {
        }
        String intern = decodeString(11, false, 38, 258, "").intern();
        int i2 = stateIndex + 15;
        stateCounter = i2 % 128;
        int i3 = i2 % 2;
        return intern;
    }

    // Decodes an encoded string: shifts each char by the offset and key, then rotates and optionally reverses.
    private static String decodeString(int i, boolean z, int i2, int i3, String str) {
        char[] charArray = str.toCharArray();
        char[] cArr = new char[i2];
        int i4 = 0;
        int i5 = 0;
        while (i5 < i2) {
            int i6 = stateIndex + 81;
            stateCounter = i6 % 128;
            if ((i6 % 2 != 0 ? 29 : 11) != 29) {
                // Each output char is the input char at the same position plus i3, then minus
                // cipherKey, with the result kept as a 16-bit char.
                cArr[i5] = (char) (charArray[i5] + i3);
                cArr[i5] -= cipherKey;
                i5++;
            } else {
                cArr[i5] = (char) (i3 >> charArray[i5]);
                cArr[i5] -= cipherKey;
                i5 += 38;
            }
            int i7 = stateCounter + 49;
            stateIndex = i7 % 128;
            int i8 = i7 % 2;
        }
        // A positive i rotates the chars left by i. For example, abcde with i = 2 gives i9 = 3,
        // which yields cdeab; i must not exceed i2.
        if ((i > 0 ? 'A' : 18) == 'A') {
            char[] cArr2 = new char[i2];
            System.arraycopy(cArr, 0, cArr2, 0, i2);
            int i9 = i2 - i;
            System.arraycopy(cArr2, 0, cArr, i9, i);
            System.arraycopy(cArr2, i, cArr, 0, i9);
        }
        // When z is set, the rotated chars are reversed, so cdeab becomes baedc.
        if (z) {
            char[] cArr3 = new char[i2];
            for (; i4 < i2; i4++) {
                cArr3[i4] = cArr[(i2 - i4) - 1];
            }
            cArr = cArr3;
        }
        return new String(cArr);
    }

    /**
     * This wrapper and those that follow, up to getResultBytes, each pass their arguments straight
     * to one native method and return its result unchanged.
     */
    static void release() {
        b();
    }

    static void applyLightingMode() {
        g();
    }

    static void updateLockout(boolean threshold, boolean locked) {
        l(threshold, locked);
    }

    static String getSessionToken(int count) {
        return k(count);
    }

    static boolean hasGlasses() {
        return h();
    }

    static boolean isSecondaryShown() {
        return n();
    }

    static void sendFrame(byte[] frame) {
        p(frame);
    }

    static byte[] getResultBytes() {
        return t();
    }

    /**
     * These native methods resolve against the library loaded by loadNativeLibrary; calling one
     * before that load throws UnsatisfiedLinkError.
     */
    private static native void A(String str, String str2);

    private static native int B();

    public static native void C(boolean z);

    private static native int D();

    private static native int E();

    private static native float F();

    private static native int G();

    private static native int H();

    private static native int I();

    private static native Object[] J();

    private static native int N();

    public static native void a(ZoomSessionType zoomSessionType, byte[] bArr, int i, int i2, String[] strArr);

    public static native void b();

    public static native void c(byte[] bArr, boolean z, int i, int i2, int i3);

    public static native void d();

    public static native void e(boolean z);

    public static native void f();

    public static native void g();

    public static native boolean h();

    public static native void i(double d, double d2);

    public static native void j();

    public static native String k(int i);

    public static native void l(boolean z, boolean z2);

    public static native void m(int i);

    public static native boolean n();

    public static native void o(boolean z);

    static native void p(byte[] bArr);

    public static native void q(boolean z);

    static native byte[] r();

    public static native void s(String str, String str2);

    static native byte[] t();

    public static native void u(int i);

    public static native void v(String str, int i);

    public static native void w(int i);

    public static native void x(String str);

    public static native void y();

    public static native void z(double d);

    /**
     * The task form of initialize's first steps: runInBackground extracts the assets and loads the
     * library, and onFinished registers the directory with native code.
     */
    static final class CacheExtractTask extends ContextTask {
        @Override
        final void runInBackground() {
            try {
                extractAssets(this.context);
            } catch (IOException unused) {
                cancel(false);
                throw new RuntimeException("");
            }
            loadNativeLibrary();
        }

        CacheExtractTask(Context context) {
            super(context);
        }

        @Override
        protected final void onFinished() {
            // Passes the decoded key and the extracted directory path to native A through
            // setAssetDir.
            setAssetDir(getSessionStringKey(), getCacheDir());
        }
    }

    /**
     * Returns Object's hash code for this instance.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
