/*
 * Encrypts a payload plus its CRC, then frames it as source byte, ciphertext and a 32-byte HMAC
 * inside the 2-byte length prefix. Parse checks the HMAC, decrypts and checks the CRC, in that
 * order. The HMAC key is the encryption key hashed as many times as a roll count, which is
 * decrypted from the stored roll count bytes. Key, admin key and roll count must all be set before
 * build or parse.
 */
package br.com.alneno.indigo.loopkeylib.message;

import br.com.alneno.indigo.loopkeylib.dependencies.Crc16Util;
import br.com.alneno.indigo.loopkeylib.dependencies.CryptoUtil;
import br.com.alneno.indigo.loopkeylib.dependencies.SignatureUtil;
import br.com.alneno.indigo.loopkeylib.exception.LKMessageException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LKAuthenticatedMessage extends LKMessage {

    private byte[] _key;
    private byte[] _adminKey;
    private byte[] _rollCount;
    private byte _source;

    LKAuthenticatedMessage(byte source){
        _source = source;
    }

    void setKey(byte[] key){ _key = key;}
    void setAdminKey(byte[] adminKey) { _adminKey = adminKey; }
    void setRollCount(byte[] rollCount){ _rollCount = rollCount;}

    public byte[] build() throws LKMessageException {
        // The admin source selects the admin key; any other source uses the user key.
        byte[] key = _source == ADMIN_SOURCE ? _adminKey : _key;

        byte[] encryptedMessage = _buildCipherText(key, _message);
        if(key == null || encryptedMessage == null)
            throw new LKMessageException("Error during the message encryption");

        // The user key is passed separately because the roll count is always decrypted with it,
        // even when signing with the admin key.
        byte[] signature = _buildHmac(_source, _key, key, encryptedMessage, _rollCount);

        // Layout before packing: source byte, ciphertext, 32-byte HMAC.
        byte[] messageToSend = LKMessageBuilder.newInstance()
                .putByte(_source)
                .putByteArray(encryptedMessage)
                .putByteArray(signature)
                .build();

        return _pack(messageToSend);
    }

    public byte[] parse() throws LKMessageException {
        byte[] unpackedMessage = _unpack(_message);
        // Byte 0 is the source and the last 32 bytes are the HMAC. Fewer than 33 unpacked bytes
        // makes copyOfRange throw.
        byte[] receivedCipher = Arrays.copyOfRange(unpackedMessage, 1, unpackedMessage.length-32);
        byte[] receivedHmac = Arrays.copyOfRange(unpackedMessage, unpackedMessage.length-32, unpackedMessage.length);

        byte[] key = _source == ADMIN_SOURCE ? _adminKey : _key;
        // Recomputed with this object's source, not with the byte received.
        byte[] hmac = _buildHmac(_source, _key, key, receivedCipher, _rollCount);

        // Checked before decryption, so altered ciphertext is never decrypted.
        if(!Arrays.equals(hmac,receivedHmac))
            throw new LKMessageException("Error during checking of the message HMAC");

        byte[] decryptedMessage = CryptoUtil.decipherMessage(key, receivedCipher);
        if(decryptedMessage == null)
            throw new LKMessageException("Error during the message decryption");

        boolean crcChecked = Crc16Util.check(decryptedMessage);
        if(!crcChecked)
            throw new LKMessageException("Error during the checking of the message CRC16");

        return Arrays.copyOfRange(decryptedMessage,0,decryptedMessage.length-2);
    }

    private byte[] _buildCipherText(byte[] key, byte[] message) {
        // For example, a 10-byte payload plus 2 CRC bytes is 12 bytes, which encrypt to 16.
        byte[] messageWithCrc = LKMessageBuilder.newInstance()
                .putByteArray(message)
                .putShort(Crc16Util.calculate(message))
                .build();
        return CryptoUtil.cipherMessage(key, messageWithCrc);
    }

    private byte[] _buildHmac(byte source, byte[] userKey, byte[] keyForEncryption, byte[] encryptedMessage, byte[] encryptedRollCount) throws LKMessageException {
        byte[] messageToSign = LKMessageBuilder.newInstance()
                .putByte(source)
                .putByteArray(encryptedMessage)
                .build();
        // A decrypted count of 5 means five SHA-256 rounds over the encryption key.
        int decryptedRollCount = _decipherRollCount(userKey, encryptedRollCount, source);
        byte[] key = SignatureUtil.generateKey(keyForEncryption, decryptedRollCount);
        return SignatureUtil.generateSignature(messageToSign, key);
    }
    
    // The user roll count is in the first 4 bytes, the admin one in the next 4
    private int _decipherRollCount(byte[] userKey, byte[] encryptedRollCount, byte source) throws LKMessageException {
        byte[] decipheredRollCount = CryptoUtil.decipherMessage(userKey,encryptedRollCount);
        if(decipheredRollCount == null)
            throw new LKMessageException("Error during the roll count decryption");

        byte[] rollCount = new byte[4];
        // Any other source reads bytes 4 to 7, so the decrypted roll count needs at least 8 bytes.
        if (source == USER_SOURCE)
            System.arraycopy(decipheredRollCount, 0, rollCount, 0, 4);
        else
            System.arraycopy(decipheredRollCount, 4, rollCount, 0, 4);
        // Little-endian: bytes 05 00 00 00 give 5.
        return ByteBuffer.wrap(rollCount).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
