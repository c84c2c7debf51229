/*
 * Decides whether the app holds a valid license by reading a properties asset, checking that its
 * owner equals the app's package name and that its date text has not passed, then verifying a
 * signature over an HMAC SHA-256 of owner plus date. verifyLicense runs every step and returns
 * false at the first failure instead of throwing; hexToBytes decodes the stored signature and
 * decryptString supplies each key name, pattern, secret and algorithm name.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

final class LicenseVerifier implements ZoomEncryptStrings {
    static boolean verifyLicense(Context context) {
        Properties properties = new Properties();

        try {
            properties.load(context.getAssets().open(decryptString(0, '\uc47f', 16).intern()));
        } catch (IOException e) {
            return false;
        }

        String licenseText = properties.getProperty(decryptString(16, '\0', 10).intern());
        String ownerText = properties.getProperty(decryptString(26, '\ubcd0', 5).intern());
        String encodedSignature = properties.getProperty(decryptString(31, '\0', 3).intern());
        // All three values must be present, and the owner must match the package name exactly,
        // before any parsing or cryptography is attempted.
        if (licenseText == null || ownerText == null || encodedSignature == null ||
                !ownerText.equals(context.getPackageName())) {
            return false;
        }
        // Verify license is not expired.
        Date expiryDate;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(decryptString(34, '\ubd56', 10).intern());
            expiryDate = formatter.parse(licenseText);
        } catch (ParseException e) {
            return false;
        }
        // Only a current time strictly after the parsed expiry fails, so the license still passes
        // at the exact expiry instant.
        if (new Date().after(expiryDate)) {
            return false;
        }

        byte[] encodedLicense = hexToBytes(encodedSignature);
        // The first decoded byte is dropped and only the rest counts as the signature, e.g. 130
        // hex digits give 65 bytes and a 64-byte signature.
        byte[] signature = Arrays.copyOfRange(encodedLicense, 1, encodedLicense.length);

        try {
            // Calculate hash for package name and expiry date.
            String licenseContent = ownerText + licenseText;
            // The signature covers this hash rather than the raw text, so the signer must use the
            // same HMAC secret and the owner-then-date order.
            byte[] licenseHash = HashUtil.hmacSha256(
                    decryptString(44, '\0', 21).intern().getBytes(), licenseContent);
            // Verify digital signature.
            byte[] publicKeyBytes = Base64.decode(decryptString(65, '\0', 122).intern(), Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory kf = KeyFactory.getInstance(decryptString(187, '\0', 2).intern());
            PublicKey pubKey = kf.generatePublic(spec);
            Signature sigCheck = Signature.getInstance(decryptString(189, '\0', 15).intern(),
                    decryptString(204, '\ub2fd', 2).intern());
            sigCheck.initVerify(pubKey);
            sigCheck.update(licenseHash);
            return sigCheck.verify(signature);
        } catch (Exception e) {
            // Could not process license.
            return false;
        }
    }

    /**
     * Reads two hex digits per byte, high digit first, e.g. "1F" gives 0x1F.
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    private static int counter;
    private static int position = 1;
    private static char[] keyChars = {};
    private static long xorKey = -5946685476237901403L;

    /**
     * Builds count characters from keyChars starting at offset, each XORed with i times xorKey,
     * truncated to a char, and with reconstructionKey, so index 0 uses reconstructionKey alone.
     */
    private static String decryptString(int offset, char reconstructionKey, int count) {
        int next = counter + 11;
        position = next % 128;
        char[] decrypted = new char[count];
        for (int i = 0; i < count; i++) {
            decrypted[i] =
                    (char) (keyChars[offset + i] ^ i * xorKey ^ reconstructionKey);
        }
        String result = new String(decrypted);
        next = position + 35;
        counter = next % 128;
        return result;
    }
}
