/*
 * Frames a payload as the public source byte, the payload and its CRC, then adds the 2-byte
 * length. parse reverses this and returns null when the CRC does not match.
 */
package br.com.alneno.indigo.loopkeylib.message;

import br.com.alneno.indigo.loopkeylib.dependencies.Crc16Util;

import java.util.Arrays;

public class LKPublicMessage extends LKMessage{

    public byte[] build() {
        byte[] message = LKMessageBuilder.newInstance()
                .putByte(PUBLIC_SOURCE)
                .putByteArray(_message)
                .putShort(Crc16Util.calculate(_message))
                .build();
        return _pack(message);
    }

    public byte[] parse() {
        byte[] unpackedMessage = _unpack(_message);
        // Skips the source byte, so the CRC is checked over payload plus CRC only.
        byte[] dataWithCrc = Arrays.copyOfRange(unpackedMessage,1,unpackedMessage.length);
        if(Crc16Util.check(dataWithCrc))
            return Arrays.copyOfRange(dataWithCrc,0,dataWithCrc.length-2);
        return null;
    }
}
