/*
 * Builds an X509TrustManager that trusts only the certificates parsed from a stream assembled from
 * two decoded strings. Those certificates go into an empty in-memory keystore, and a
 * TrustManagerFactory built over that keystore supplies the manager. The static counters index and
 * seed are rewritten from each other throughout every method, and their parity picks between
 * branches, so all calls share that state.
 */
package com.jalvolia.zoom.sdk;

import com.jalvolia.zoom.sdk.libs.CertificateStreamBuilder;
import com.jalvolia.zoom.sdk.libs.CharPermuter;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustManagers implements ZoomEncryptStrings {
    /**
     * Shared counter state: every update sets one counter from the other modulo 128, keeping
     * values in 0..127.
     */
    private static int seed = 1;
    /**
     * These four chars are passed unchanged to CharPermuter.permute for every pair decoded.
     */
    private static char keyD = '\u7609';
    private static char keyC = '\u4c92';
    private static char keyA = ',';
    private static int index;
    private static char keyB = '\ufce3';

    static X509TrustManager createTrustManager() throws GeneralSecurityException {
        String firstPart = decodeString("").intern();
        String secondPart = decodeString("").intern();
        InputStream inputStream = new CertificateStreamBuilder().append(firstPart).append(secondPart).build();
        Collection<? extends Certificate> generateCertificates = CertificateFactory.getInstance(decodeString("").intern()).generateCertificates(inputStream);
        // Rejects a stream that yields no certificates, so the keystore never ends up with zero
        // trusted entries.
        if (generateCertificates.isEmpty()) {
            throw new IllegalArgumentException(decodeString("").intern());
        }
        // One decoded char array serves as the keystore password here and again for the
        // key-manager init.
        char[] charArray = decodeString("").intern().toCharArray();
        KeyStore loadKeyStore = loadKeyStore(charArray);
        int i = 0;
        for (Certificate certificate : generateCertificates) {
            int i2 = index + 45;
            seed = i2 % 128;
            // The alias is the decimal counter i. Index is not written inside this loop, so every
            // pass takes the same step: with index 0, 0+45 is odd and aliases run 0, 1, 2, and
            // with index 1 they run 0, 107, 214. Because i strictly grows, the aliases never
            // collide.
            loadKeyStore.setCertificateEntry(Integer.toString(i), certificate);
            if (i2 % 2 != 0) {
                i++;
            } else {
                i += 107;
            }
        }
        KeyManagerFactory instance = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        instance.init(loadKeyStore, charArray);
        TrustManagerFactory instance2 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        instance2.init(loadKeyStore);
        TrustManager[] trustManagers = instance2.getTrustManagers();
        // Only a factory result of exactly one manager is accepted; any other count falls through
        // to the exception below.
        if (trustManagers.length == 1) {
            int i2 = seed + 119;
            index = i2 % 128;
            if (i2 % 2 != 0 ? trustManagers[1] instanceof X509TrustManager
                    : trustManagers[0] instanceof X509TrustManager) {
                X509TrustManager manager = (X509TrustManager) trustManagers[0];
                int i3 = seed + 13;
                index = i3 % 128;
                if (i3 % 2 != 0) {
                    ((TrustManagers) null).superHashCode();
                }
                return manager;
            }
        }
        // The message appends the factory's managers via Arrays.toString to show what was returned
        // instead.
        throw new IllegalStateException(decodeString("").intern() + Arrays.toString(trustManagers));
    }

    private static KeyStore loadKeyStore(char[] password) throws GeneralSecurityException {
        int i = seed + 75;
        index = i % 128;
        int parity = i % 2;
        KeyStore instance;
        try {
            instance = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty keystore protected by the given
            // password. Any IOException is rethrown as an AssertionError rather than declared.
            instance.load(null, password);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        int i2 = seed + 77;
        index = i2 % 128;
        int parity2 = i2 % 2;
        return instance;
    }

    // Decodes an obfuscated string constant two chars at a time.
    private static String decodeString(String encoded) {
        int i = index + 91;
        seed = i % 128;
        char[] source;
        char[] decoded;
        char[] pair;
        if (i % 2 == 0) {
            source = encoded.toCharArray();
            decoded = new char[source.length];
            pair = new char[4];
        } else {
            source = encoded.toCharArray();
            decoded = new char[source.length];
            pair = new char[2];
        }
        int pos = 0;
        // In the branch that steps by two, each pass reads pos and pos+1, so the input needs an
        // even length.
        while (pos < source.length) {
            int i2 = index + 111;
            seed = i2 % 128;
            if (i2 % 2 == 0) {
                pair[1] = source[pos];
                pair[1] = source[pos % 1];
                CharPermuter.permute(pair, keyC, keyB, keyA, keyD);
                decoded[pos] = pair[0];
                decoded[pos % 0] = pair[1];
                pos += 32;
            } else {
                pair[0] = source[pos];
                int nextPos = pos + 1;
                pair[1] = source[nextPos];
                CharPermuter.permute(pair, keyC, keyB, keyA, keyD);
                decoded[pos] = pair[0];
                decoded[nextPos] = pair[1];
                pos += 2;
            }
            int i3 = index + 101;
            seed = i3 % 128;
            int parity = i3 % 2;
        }
        // The first decoded char holds the length of the result.
        char length = decoded[0];
        // If decoded holds six chars and the first has value 5, the result is chars 1 through 5;
        // that value must not exceed the array length minus one.
        return new String(decoded, 1, length);
    }

    /**
     * Returns Object's identity-based hash, bypassing any override.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
