/*
 * Builds an RSA public key from a Base64 string of X.509-encoded key bytes and encrypts with it.
 * It holds no private key, so it can only encrypt. The key-factory algorithm, cipher
 * transformation and provider come from its own keyString, which decodes pairs as in RsaKeyHolder
 * but with different key chars.
 */
package com.jalvolia.zoom.sdk;

import android.util.Base64;

import com.jalvolia.zoom.sdk.libs.CharPairCipher;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

final class RsaPublicKeyHolder extends CryptoBase {
    private static char secondKeyChar = '\ufd8b';
    private static char fourthKeyChar = '\u3d77';
    private static char thirdKeyChar = '\u21cd';
    private static char firstKeyChar = '\ueb1f';
    private RSAPublicKey publicKey;

    RsaPublicKeyHolder(String key) throws Exception {
        // Base64.DEFAULT accepts line breaks in the input; malformed Base64 throws
        // IllegalArgumentException.
        byte[] encoded = Base64.decode(key, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(keyString("").intern());
        // The cast fails with ClassCastException if the decoded key is not an RSA key.
        this.publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(encoded));
    }

    public final byte[] encrypt(byte[] bytes) {
        try {
            // Unlike RsaKeyHolder, the cipher is requested from a named provider.
            Cipher cipher = Cipher.getInstance(keyString("").intern(), keyString("").intern());
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return finishCipher(cipher, bytes);
        } catch (Throwable exception) {
            // Even Errors are caught here; each failure is printed and turned into null.
            exception.printStackTrace();
            return null;
        }
    }

    // Deciphers an encoded string two chars at a time; the first decoded char holds the length.
    private static String keyString(String encoded) {
        // Pairs are decoded in place of the input; the first decoded char gives the result length,
        // read from index 1.
        char[] source = encoded.toCharArray();
        char[] decoded = new char[source.length];
        char[] pair = new char[2];
        for (int i = 0; i < source.length; i += 2) {
            pair[0] = source[i];
            pair[1] = source[i + 1];
            CharPairCipher.decipher(pair, firstKeyChar, secondKeyChar, thirdKeyChar, fourthKeyChar);
            decoded[i] = pair[0];
            decoded[i + 1] = pair[1];
        }
        return new String(decoded, 1, decoded[0]);
    }
}
