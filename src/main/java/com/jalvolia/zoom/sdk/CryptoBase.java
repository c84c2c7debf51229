/*
 * Base class for ciphers. It wraps Cipher.doFinal so that failures are logged and become null, and
 * it generates random key bytes with KeyGenerator seeded by a new SecureRandom. The algorithm name
 * comes from the private table decoder. AesCipher initialises its Cipher itself and then hands it
 * to these wrappers.
 */
package com.jalvolia.zoom.sdk;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

abstract class CryptoBase implements ZoomEncryptStrings {
    private static char[] alphabet = {268,272,286};
    private static int alphabetOffset = 203;

    protected CryptoBase() {

    }

    protected static byte[] finishCipher(Cipher instance, byte[] bytes) {
        byte[] result;

        try {
            // Any exception here is logged and returns null, so AesCipher.encrypt then fails on
            // cipherText.length and returns null from its own catch.
            result = instance.doFinal(bytes);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }

        return result;
    }

    protected static byte[] finishCipherChecked(Cipher instance, byte[] bytes) throws Exception {
        byte[] clear;

        try {
            // This works like finishCipher: a failure such as bad padding during AesCipher.decrypt
            // is logged, and the null reaches decrypt's caller.
            clear = instance.doFinal(bytes);
        } catch (Exception exception) {
            ErrorLogger.log(exception);
            return null;
        }

        return clear;
    }

    /**
     * length is the bit count passed to KeyGenerator.init; AesCipher passes 256 for keys and 128
     * for IVs. Only NoSuchAlgorithmException is rewrapped.
     */
    protected static byte[] generateRandomKey(int length) throws Exception {
        byte[] result;

        try {
            SecureRandom random = new SecureRandom();
            KeyGenerator generator = KeyGenerator.getInstance(decodeString("").intern());
            generator.init(length, random);
            SecretKey key = generator.generateKey();
            result = key.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            Exception throwIt = new Exception(e.getMessage());
            throw throwIt;
        }

        return result;
    }

    // Each byte, read back to front, selects a table entry that is then offset.
    private static String decodeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        char[] fields = alphabet;
        int off = alphabetOffset;

        int z = bytes.length;
        char[] result = new char[z];

        for (int i = 0; i < z; ++i) {
            // Only bytes from -127 to -125 index the three-entry table, and any other byte throws
            // ArrayIndexOutOfBoundsException. For a two-byte input, result[0] comes from bytes[1].
            result[i] = (char)(fields[bytes[z - 1 - i] + 127] - off);
        }

        return new String(result);
    }
}
