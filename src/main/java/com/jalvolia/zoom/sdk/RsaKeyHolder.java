/*
 * Wraps an RSA key pair held in a platform key store under a caller-chosen alias. The static
 * generateKeyPair creates the pair once; the constructor then loads both halves, so encrypt uses
 * the public key and decrypt uses the private one. Generation must come first, because the
 * constructor throws KeyStoreException when the alias has no entry. Store, algorithm, provider and
 * subject names all come from keyString, and both cipher methods turn any failure into null.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.jalvolia.zoom.sdk.libs.CharPairCipher;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

final class RsaKeyHolder extends CryptoBase {
    /**
     * keyString passes these four chars to CharPairCipher.decipher in first-to-fourth order, not
     * in the order they are declared.
     */
    private static char fourthKeyChar = '\udf9c';
    private static char secondKeyChar = '\u1c16';
    private static char firstKeyChar = '\u3ac7';
    private static char thirdKeyChar = '\u45fa';
    private PublicKey publicKey;
    private PrivateKey privateKey;

    public RsaKeyHolder(String keyAlias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyString("").intern());
        // KeyStore methods fail until load has run; a device key store is loaded from no stream,
        // hence null.
        keyStore.load(null);

        // getEntry gives null for an unknown alias, which the next check turns into an exception;
        // the cast assumes any entry found is a private-key entry.
        KeyStore.PrivateKeyEntry rsaKey = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
        if (rsaKey == null) {
            throw new KeyStoreException();
        }

        // The public half is taken from the entry's certificate, not from the entry itself.
        publicKey = rsaKey.getCertificate().getPublicKey();
        privateKey = rsaKey.getPrivateKey();
    }

    static void generateKeyPair(Context context, String keyAlias, Boolean keyEncryptionRequired) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyString("").intern());
        keyStore.load(null);
        // An existing alias is left untouched, so repeated calls never replace a pair and data
        // encrypted earlier can still be decrypted.
        if (keyStore.containsAlias(keyAlias)) {
            return;
        }

        Calendar expiration = Calendar.getInstance();
        // The self-signed certificate is valid from now until 30 years ahead.
        expiration.add(Calendar.YEAR, 30);

        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context).setAlias(keyAlias).setSubject(new X500Principal(keyString("").intern())).setSerialNumber(BigInteger.ONE).setStartDate(new Date()).setEndDate(expiration.getTime());

        // Only on request does the spec ask for the pair to be encrypted at rest.
        if (keyEncryptionRequired) {
            builder.setEncryptionRequired();
        }

        KeyPairGeneratorSpec spec = builder.build();
        KeyPairGenerator gen = KeyPairGenerator.getInstance(keyString("").intern(), keyString("").intern());
        gen.initialize(spec);
        // The pair is not returned; the generator stores it under the alias, where the constructor
        // later finds it.
        gen.generateKeyPair();
    }

    public final byte[] encrypt(byte[] payload) {
        try {
            Cipher cipher = Cipher.getInstance(keyString("").intern());
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return finishCipher(cipher, payload);
        }
        catch (Exception exception) {
            // Any failure yields null instead of an exception, so callers must check the result.
            return null;
        }
    }

    public final byte[] decrypt(byte[] payload) {
        try {
            Cipher cipher = Cipher.getInstance(keyString("").intern());
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Decryption uses the private key and finishes through finishCipherChecked rather than
            // finishCipher.
            return finishCipherChecked(cipher, payload);
        }
        catch (Exception exception) {
            return null;
        }
    }

    // Deciphers an encoded string two chars at a time; the first decoded char holds the length.
    private static String keyString(String encoded) {
        // Input is read two chars at a time, so it must have an even length. For example, six
        // chars whose first decoded char has value 4 give the four chars at positions 1 to 4.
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
