/*
 * Derives a key by hashing a password over and over with SHA-256, and signs messages with
 * HMAC-SHA-256 under such a key. A missing algorithm or an invalid key surfaces as an
 * AssertionError, not as a checked exception.
 */
package br.com.alneno.indigo.loopkeylib.dependencies;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtil {
    final private static String SHA_256 = "SHA-256";
    final private static String HMAC_SHA_256 = "HmacSHA256";

    public static byte[] generateKey(byte[] password, int rollCount)
    {
        try {
            byte[] key = password;
            MessageDigest md = MessageDigest.getInstance(SHA_256);
            // Each round hashes the previous digest, so a rollCount of 3 gives SHA-256 applied
            // three times. A rollCount of 0 or less returns the password itself, unhashed.
            for(int i = 0; i < rollCount; i++)
                key = md.digest(key);
            return key;
        }
        catch (NoSuchAlgorithmException e) {
            throw new AssertionError(SHA_256+" not exists");
        }
    }

    public static byte[] generateSignature(byte[] message, byte[] key)
    {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA_256);
            SecretKeySpec secret = new SecretKeySpec(key, HMAC_SHA_256);
            mac.init(secret);
            // Returns the 32-byte HMAC tag.
            return mac.doFinal(message);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(HMAC_SHA_256+" not exists");
        } catch (InvalidKeyException e) {
            throw new AssertionError(HMAC_SHA_256+" key invalid");
        }
    }
}
