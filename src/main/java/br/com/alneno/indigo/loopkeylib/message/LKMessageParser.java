/*
 * Reads single bytes, byte arrays, and little-endian shorts and ints from the front of a byte
 * array, each call advancing past what it consumed. Failures are signalled in-band: null for
 * arrays and -1 for numbers.
 */
package br.com.alneno.indigo.loopkeylib.message;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LKMessageParser {
    private ByteArrayInputStream _messageInputStream;

    private LKMessageParser(byte[] message) {
        _messageInputStream = new ByteArrayInputStream(message);
    }

    static public LKMessageParser newInstance(byte[] message){
        return new LKMessageParser(message);
    }

    public byte getByte(){
        // At end of input, read gives -1, which casts to 0xFF, the same as a real 0xFF byte.
        return (byte)_messageInputStream.read();
    }

    public byte[] getByteArray(int size){
        if(_messageInputStream.available() < size) return null;

        byte[] buffer = new byte[size];
        if(_messageInputStream.read(buffer,0,size)!=size) return null;
        return buffer;
    }

    public short getShort(){
        // -1 is also what the bytes FF FF decode to.
        if(_messageInputStream.available() < 2) return -1;

        byte[] buffer = new byte[2];
        if(_messageInputStream.read(buffer,0,2)==2)
            return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort();
        return -1;
    }

    public int getInt(){
        if(_messageInputStream.available() < 4) return -1;

        byte[] buffer = new byte[4];
        if(_messageInputStream.read(buffer,0,4)==4)
            return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return -1;
    }
}
