/*
 * Loads native library lkspeck on class load and exposes Speck-256 CBC PKCS7 encrypt and decrypt
 * natively.
 */
package br.com.alneno.speck;

public class Speck {
    static {
        System.loadLibrary("lkspeck");
    }

    public native int speck256_encrypt_cbc_pkcs7(byte[] key, byte[] iv, byte[] plainText, byte[] cipherText);
    public native int speck256_decrypt_cbc_pkcs7(byte[] key, byte[] iv, byte[] cipherText, byte[] plainText);
}
