package com.jalvolia.zoom.sdk;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesCipher extends CryptoBase {
    private SecretKeySpec secretKey;
    private static String transformation;
    private static int ivSizeBits;
    private static int keySizeBits;
    private static int ivLength;
    private static char alphabetBase;
    private static char[] alphabet2 = new char[] {};

    static {
        alphabetBase = '\u0004';
        keySizeBits = 256;
        ivSizeBits = 128;
        ivLength = 16;
        transformation = decodeString((byte) 92, "", 20).intern();
    }

    public AesCipher (byte[] key) throws Exception {
        String algorithm = decodeString((byte) 103,"",3).intern();
        secretKey = new SecretKeySpec(key, algorithm);
    }

    static byte[] generateKey() throws Exception {
        return generateRandomKey(keySizeBits);
    }

    // Output is the random IV followed by the cipher text; null on failure.
    public final byte[] encrypt(byte[] inputBytes) {
        Cipher instance;
        byte[] encryptedKeyBytes;

        try {
            byte[] ivBytes = generateRandomKey(ivSizeBits);
            IvParameterSpec spec = new IvParameterSpec(ivBytes);
            instance = Cipher.getInstance(transformation);
            instance.init(Cipher.ENCRYPT_MODE, secretKey, spec);
            byte[] cipherText = finishCipher(instance, inputBytes);
            encryptedKeyBytes = new byte[ivBytes.length + cipherText.length];
            System.arraycopy(ivBytes, 0, encryptedKeyBytes, 0, ivBytes.length);
            System.arraycopy(cipherText, 0, encryptedKeyBytes, ivBytes.length, cipherText.length);
        } catch (Exception e) {
            return null;
        }

        return encryptedKeyBytes;
    }

    public final byte[] decrypt(byte[] outputBytes) throws Exception {
        byte[] clearTextBytes;

        try {
            byte[] iv = Arrays.copyOfRange(outputBytes, 0, ivLength);
            byte[] ciphertext = Arrays.copyOfRange(outputBytes, ivLength, outputBytes.length);
            IvParameterSpec spec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            clearTextBytes = finishCipherChecked(cipher, ciphertext);
        } catch (Exception e) {
            throw e;
        }

        return clearTextBytes;
    }

    // Pairwise table substitution over the alphabet grid.
    private static String decodeString(byte rotations, String string, int length) {
        char[] chars = string.toCharArray();
        char[] alphabet = alphabet2;
        char base = alphabetBase;
        char[] output = new char[length];

        if (length % 2 != 0) {
            length--;
            output[length] = (char) (chars[length] - rotations);
        }

        if (length > 1) {
            for (int pos = 0; pos < length; pos += 2) {
                char a = chars[pos];
                char b = chars[pos + 1];
                if (a == b) {
                    output[pos] = (char) (a - rotations);
                    output[pos + 1] = (char) (b - rotations);
                } else {
                    int rowA = (a / base);
                    int colA = (a % base);
                    int rowB = (b / base);
                    int colB = (b % base);

                    if (colA == colB) {
                        int rowIndexA = ((rowA + (base - 1)) % base);
                        int rowIndexB = ((rowB + (base - 1)) % base);
                        output[pos] = alphabet[(rowIndexA * base) + colA];
                        output[pos + 1] = alphabet[(rowIndexB * base) + colB];
                    } else if (rowA == rowB) {
                        int colIndexA = ((colA + (base - 1)) % base);
                        int colIndexB = ((colB + (base - 1)) % base);
                        output[pos] = alphabet[(rowA * base) + colIndexA];
                        output[pos + 1] = alphabet[(rowB * base) + colIndexB];
                    } else {
                        output[pos] = alphabet[(rowA * base) + colB];
                        output[pos + 1] = alphabet[(rowB * base) + colA];
                    }
                }
            }
        }

        return new String(output);
    }
}
