/*
 * Loads a public key from an app asset and uses it to wrap per-call AES keys for payload
 * encryption. loadFromAssets reads the asset text and hands it to loadKey, which removes two
 * decoded substrings and stores the built RsaPublicKeyHolder in the shared static publicKey.
 * encrypt returns null while that field is unset. Otherwise it encrypts the payload under a fresh
 * key via AesEncryptor, seals that key plus the first 32 output bytes with an AesCipher keyed from
 * SdkController.licenseKey, then passes them through publicKey. Literal strings such as asset and
 * algorithm names are rebuilt at run time by the decode routines from the encodedChars table.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ZoomStringLoader implements ZoomEncryptStrings {

    /**
     * Character table that decode slices by offset and length.
     */
    private static char[] encodedChars;
    /**
     * Assigned only by loadKey after RsaPublicKeyHolder is built without error; while it is null,
     * encrypt returns null.
     */
    private static RsaPublicKeyHolder publicKey;
    /**
     * Every update reduces this counter modulo 128 from a non-negative sum, so it stays in 0..127;
     * several branches test its parity.
     */
    private static int flowCounter;
    private static int flowIndex;

    /**
     * Encrypts under one fixed key; its encodedChars and counters are separate from the outer
     * class's fields of the same names.
     */
    static final class AesEncryptor extends CryptoBase {
        private static char[] encodedChars;
        private static int flowIndex;
        private static int flowCounter;
        private SecretKeySpec keySpec;

        AesEncryptor(byte[] bArr) throws UnsupportedEncodingException {
            // The key algorithm name comes from decode, so the raw key bytes are used as given.
            this.keySpec = new SecretKeySpec(bArr, decode("", new int[]{}).intern());
        }

        // Encrypts with a random IV and returns the IV followed by the ciphertext.
        public final byte[] encrypt(byte[] bArr) {
            byte[] bArr2;
            try {
                // The 128 passed to CryptoBase.generateRandomKey sets the IV; the IV's length also
                // sets where the ciphertext starts in the output.
                byte[] generateRandomKey = generateRandomKey(128);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(generateRandomKey);
                Cipher instance = Cipher.getInstance(decode("", new int[]{}).intern());
                // Mode 1 is Cipher.ENCRYPT_MODE.
                instance.init(1, this.keySpec, ivParameterSpec);
                byte[] finishCipher = finishCipher(instance, bArr);
                // With an n-byte IV and an m-byte ciphertext the result is n + m bytes, with the
                // ciphertext starting at offset n.
                bArr2 = new byte[(finishCipher.length + generateRandomKey.length)];
                System.arraycopy(generateRandomKey, 0, bArr2, 0, generateRandomKey.length);
                System.arraycopy(finishCipher, 0, bArr2, generateRandomKey.length, finishCipher.length);
            } catch (Exception e) {
                // Any failure is rethrown unchecked, so the outer encrypt's catch turns it into a
                // null result.
                throw new RuntimeException(e);
            }
            int i = flowIndex + 63;
            flowCounter = i % 128;
            int i1 = i % 2;
            return bArr2;
        }

        /**
         * iArr holds start, length, subtrahend and rotation. Each source char is doubled, plus 1
         * when the matching byte of str is 1, minus the previous output char. For example, source
         * 3, 5 with flag bytes 0, 1 gives 6, then 11 - 6 = 5. str must supply at least length
         * bytes.
         */
        private static String decode(String str, int[] iArr) throws UnsupportedEncodingException {
            int i = flowIndex + 47;
            flowCounter = i % 128;
            int i1 = i % 2;
            byte[] bArr = (byte[]) str.getBytes("");
            int i2 = iArr[0];
            int i4 = iArr[1];
            int i5 = iArr[2];
            int i6 = iArr[3];
            char[] source = new char[i4];
            System.arraycopy(encodedChars, i2, source, 0, i4);
            char[] copyOfRange;
            if (bArr != null) {
                copyOfRange = new char[i4];
                char c2 = 0;
                for (int i7 = 0; i7 < i4; i7++) {
                    int i8 = flowIndex + 43;
                    flowCounter = i8 % 128;
                    int i9 = i8 % 2;
                    if (!(bArr[i7] == 1)) {
                        copyOfRange[i7] = (char) ((source[i7] << 1) - c2);
                    } else {
                        copyOfRange[i7] = (char) (((source[i7] << 1) + 1) - c2);
                    }
                    c2 = copyOfRange[i7];
                }
            } else {
                copyOfRange = source;
            }
            // Rotates left by i6 chars: "abcde" with rotation 2 becomes "cdeab". Rotation must not
            // exceed the length.
            if (i6 > 0) {
                char[] cArr = new char[i4];
                System.arraycopy(copyOfRange, 0, cArr, 0, i4);
                int i10 = i4 - i6;
                System.arraycopy(cArr, 0, copyOfRange, i10, i6);
                System.arraycopy(cArr, i6, copyOfRange, 0, i10);
                int i11 = flowCounter + 25;
                flowIndex = i11 % 128;
            }
            char[] cArr3 = new char[i4];
            int i13 = flowCounter + 39;
            flowIndex = i13 % 128;
            int i14 = i13 % 2;
            int i15 = 0;
            // This variant always reverses, unlike the outer decode, which reverses only on
            // request.
            while (i15 < i4) {
                cArr3[i15] = copyOfRange[(i4 - i15) - 1];
                i15++;
            }
            // When iArr[2] is positive, it is subtracted from every char.
            if (i5 > 0) {
                int i16 = 0;
                while (i16 < i4) {
                    int i17 = flowIndex + 83;
                    flowCounter = i17 % 128;
                    int i18 = i17 % 2;
                    cArr3[i16] = (char) (cArr3[i16] - iArr[2]);
                    i16++;
                }
            }
            return new String(cArr3);
        }

        static {
            flowCounter = 1;
            encodedChars = new char[0];
        }
    }

    /**
     * Returns false when no key is loaded; when a key is present, the result also depends on the
     * parity of flowIndex + 33.
     */
    static boolean isReady() {
        int i2 = flowCounter + 9;
        flowIndex = i2 % 128;
        if (i2 % 2 == 0) {
            if (publicKey == null) {
                return false;
            }
        } else {
            RsaPublicKeyHolder holder = publicKey;
            int i = 82 / 0;
            if (holder == null) {
                return false;
            }
        }
        int i3 = flowIndex + 33;
        flowCounter = i3 % 128;
        return i3 % 2 != 0;
    }

    /**
     * Reads the asset one char at a time with the default charset and passes the full text to
     * loadKey. Read or parse errors are printed. A failure to open or close the asset is ignored,
     * so publicKey keeps its previous value.
     */
    static void loadFromAssets(Context context) {
        int i = flowCounter + 27;
        flowIndex = i % 128;
        int i2 = i % 2;
        try (InputStream open = context.getAssets().open(decode("", true, new int[]{}).intern())) {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(open);
                StringBuilder sb = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                while (true) {
                    int read = bufferedReader.read();
                    // A read of -1 marks end of stream; only then is the accumulated text handed
                    // on.
                    if ((read != -1 ? 10 : 89) == 89) {
                        loadKey(sb.toString());
                        // Returning inside try-with-resources still closes the stream.
                        return;
                    }
                    int i3 = flowCounter + 31;
                    flowIndex = i3 % 128;
                    int i4 = i3 % 2;
                    sb.append((char) read);
                    int i5 = flowIndex + 95;
                    flowCounter = i5 % 128;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (IOException unused) {
        }
    }

    /**
     * Removes every occurrence of two decoded substrings before building the key. If construction
     * throws, the error is printed and the previous publicKey is kept.
     */
    static void loadKey(String str) throws UnsupportedEncodingException {
        String stripped = str.replace(decode("", false, new int[]{}).intern(), "").replace(decode("", true, new int[]{}).intern(), "");
        try {
            // publicKey is assigned only after the constructor succeeds, so a failed parse never
            // leaves a half-built key in place.
            publicKey = new RsaPublicKeyHolder(stripped);
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }
        int i = flowIndex + 95;
        flowCounter = i % 128;
        if (i % 2 == 0) {
            ((ZoomStringLoader) null).hashCode();
        }
    }

    // Output: a format byte, the wrapped key block, then the rest of the AES payload.
    static byte[] encrypt(byte[] bArr) {
        byte[] bArr2;
        int i = flowIndex + 29;
        flowCounter = i % 128;
        try {
            if (i % 2 != 0) {
                if (publicKey == null) {
                    throw new RuntimeException(decode("", true, new int[]{}).intern());
                }
            } else {
                RsaPublicKeyHolder holder = publicKey;
                int i3 = 66 / 0;
                if (holder == null) {
                    throw new RuntimeException(decode("", true, new int[]{}).intern());
                }
            }
            // A fresh key is made on every call. AesEncryptor prepends its IV, so the first 32
            // bytes of its output begin with that IV.
            byte[] generateKey = AesCipher.generateKey();
            byte[] encrypt = new AesEncryptor(generateKey).encrypt(bArr);
            decode("", false, new int[]{}).intern();
            // The leading format byte has the value 3.
            byte[] bArr3 = {3};
            // The inner wrap key is an HMAC-SHA256 over a decoded string and
            // SdkController.licenseKey, so the wrapped block depends on the licence key.
            byte[] hmacSha256 = HashUtil.hmacSha256(decode("", false, new int[]{}).intern().getBytes(), SdkController.licenseKey);
            // The 32-byte split needs at least 32 bytes of AES output; for a shorter output, the
            // tail copy at 224 throws IllegalArgumentException and the call returns null.
            byte[] concat = concat(generateKey, Arrays.copyOfRange(encrypt, 0, 32));
            byte[] encrypt2 = new AesCipher(hmacSha256).encrypt(concat);
            // For a 100-byte AES output, bytes 32..99 (68 bytes) follow the format byte and the
            // wrapped block.
            bArr2 = concat(bArr3, publicKey.encrypt(encrypt2), Arrays.copyOfRange(encrypt, 32, encrypt.length));
        } catch (Exception e2) {
            // Any failure, including a missing key, is printed and yields null, so callers must
            // check the result.
            e2.printStackTrace();
            return null;
        }
        int i2 = flowIndex + 55;
        flowCounter = i2 % 128;
        if (i2 % 2 == 0) {
            int i4 = 47 / 0;
        }
        return bArr2;
    }

    /**
     * Works in two passes: it sums the lengths to size the output, then copies each part at a
     * running offset. Parts of 1, 256 and 68 bytes give 325 bytes at offsets 0, 1 and 257. A null
     * part throws NullPointerException.
     */
    private static byte[] concat(byte[]... bArr) {
        int i3 = 0;
        for (byte[] part : bArr) {
            int i4 = flowIndex + 11;
            flowCounter = i4 % 128;
            int i5 = i4 % 2;
            i3 += part.length;
        }
        byte[] bArr2 = new byte[i3];
        int length2 = bArr.length;
        int i6 = 0;
        for (int i7 = 0; i7 < length2; i7++) {
            byte[] bArr3 = bArr[i7];
            System.arraycopy(bArr3, 0, bArr2, i6, bArr3.length);
            i6 += bArr3.length;
        }
        int i8 = flowCounter + 113;
        flowIndex = i8 % 128;
        if (!(i8 % 2 == 0)) {
            int length3 = ((Object[]) null).length;
        }
        return bArr2;
    }

    // Decodes an obfuscated string from the encoded character table.
    private static String decode(String str, boolean reverse, int[] iArr) throws UnsupportedEncodingException {
        byte[] bArr = (byte[]) str.getBytes("");
        int start = iArr[0];
        int length = iArr[1];
        int i = iArr[2];
        int rotation = iArr[3];
        char[] cArr2 = new char[length];
        System.arraycopy(encodedChars, start, cArr2, 0, length);
        char[] cArr3;
        if (bArr != null) {
            int i5 = flowIndex + 11;
            flowCounter = i5 % 128;
            int i6 = i5 % 2;
            cArr3 = new char[length];
            char c3 = 0;
            for (int i2 = 0; i2 < length; i2++) {
                if (!(bArr[i2] != 1)) {
                    int i3 = flowCounter + 65;
                    flowIndex = i3 % 128;
                    int i4 = i3 % 2;
                    cArr3[i2] = (char) (((cArr2[i2] << 1) + 1) - c3);
                } else {
                    cArr3[i2] = (char) ((cArr2[i2] << 1) - c3);
                }
                c3 = cArr3[i2];
            }
        } else {
            cArr3 = cArr2;
        }
        if (rotation > 0) {
            char[] cArr = new char[length];
            System.arraycopy(cArr3, 0, cArr, 0, length);
            int length2 = length - rotation;
            System.arraycopy(cArr, 0, cArr3, length2, rotation);
            System.arraycopy(cArr, rotation, cArr3, 0, length2);
        }
        char[] cArr4;
        if (reverse) {
            cArr4 = new char[length];
            for (int c4 = 0; c4 < length; c4++) {
                cArr4[c4] = cArr3[(length - c4) - 1];
            }
        } else {
            cArr4 = cArr3;
        }
        if (i > 0) {
            int c4 = 0;
            while (c4 < length) {
                int i7 = flowCounter + 21;
                flowIndex = i7 % 128;
                if (i7 % 2 != 0) {
                    cArr4[c4] >>= iArr[5];
                    c4 += 45;
                    continue;
                }
                cArr4[c4] -= iArr[2];
                c4++;
            }
        }
        return new String(cArr4);
    }

    static {
        // publicKey starts null, so loadFromAssets or loadKey must succeed before encrypt returns
        // data.
        flowCounter = 1;
        encodedChars = new char[0];
        publicKey = null;
        int i = flowIndex + 87;
        flowCounter = i % 128;
        int i2 = i % 2;
    }
}
