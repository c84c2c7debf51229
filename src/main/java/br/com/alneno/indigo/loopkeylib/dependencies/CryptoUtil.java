/*
 * Encrypts and decrypts byte arrays through one shared Speck instance and a fixed IV, returning
 * null whenever the library call reports a non-positive size.
 */
package br.com.alneno.indigo.loopkeylib.dependencies;

import br.com.alneno.speck.Speck;

public class CryptoUtil {
    static private Speck _speck = new Speck();
    final static private byte[] _iv = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    public static byte[] cipherMessage(byte[] key, byte[] message)
    {
        // Rounds up to the next multiple of 16 and always adds at least one byte, so 14 bytes give
        // 16 and 16 bytes give 32.
        byte[] encryptedMessage = new byte[(message.length/16 + 1)*16];
        if(_speck.speck256_encrypt_cbc_pkcs7(key,_iv,message,encryptedMessage)>0)
            return encryptedMessage;

        return null;
    }

    public static byte[] decipherMessage(byte[] key, byte[] message)
    {
        byte[] decryptedMessage = new byte[message.length];
        int size = _speck.speck256_decrypt_cbc_pkcs7(key,_iv,message,decryptedMessage);
        byte[] returnedMessage = null;
        if(size > 0) {
            returnedMessage = new byte[size];
            System.arraycopy(decryptedMessage, 0, returnedMessage, 0, size);
        }
        return returnedMessage;
    }
}
