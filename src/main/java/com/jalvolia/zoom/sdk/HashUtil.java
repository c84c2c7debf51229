package com.jalvolia.zoom.sdk;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal utility class for computing cryptographic hashes.
 */
final class HashUtil {

    static String sha256Hex(String s) throws Exception  {
        return toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")));
    }

    static String sha256Hex(byte[]... bytes) throws Exception  {
        return toHex(MessageDigest.getInstance("SHA-256").digest(concat(bytes)));
    }

    static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
    }

    static byte[] sha256(byte[]... bytes) throws Exception  {
        return MessageDigest.getInstance("SHA-256").digest(concat(bytes));
    }

    /**
     *
     * @param key Secret key.
     * @param s The string to hash.
     * @return An upper-cased hex encoded string of the HMAC SHA-256 hash for input arguments.
     * @throws Exception If HMAC algorithm cannot be found.
     */
    static String hmacSha256Hex(byte[] key, String s) throws Exception  {
        return toHex(hmacSha256(key, s.getBytes("UTF-8")));
    }

    /**
     * @param key Secret key.
     * @param s The string to hash.
     * @return A byte array of the HMAC SHA-256 hash for input arguments.
     * @throws Exception If HMAC algorithm cannot be found.
     */
    static byte[] hmacSha256(byte[] key, String s) throws Exception  {
        return hmacSha256(key, s.getBytes("UTF-8"));
    }

    /**
     * @param key Secret key.
     * @param bytes The byte arrays to hash.
     * @return A byte array of the HMAC SHA-256 hash for input arguments.
     * @throws Exception If HMAC algorithm cannot be found.
     */
    static byte[] hmacSha256(byte[] key, byte[]... bytes) throws Exception  {
        final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "HmacSHA256");
        Mac hmacSha256 = Mac.getInstance("HmacSHA256");
        hmacSha256.init(secretKeySpec);
        return hmacSha256.doFinal(concat(bytes));
    }

    private static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }

        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    // ASCII characters.
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Hex-encodes a byte array to an upper-case string.
     *
     * @param bytes the bytes to be encoded to a string.
     * @return the hex-encoded bytes as a string.
     */
    static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            hexChars[i << 1] = HEX_DIGITS[c >>> 4];
            hexChars[(i << 1) + 1] = HEX_DIGITS[c & 0x0F];
        }
        return new String(hexChars);
    }

}
