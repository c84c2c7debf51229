/*
 * Accumulates bytes in an in-memory stream through chained put calls, writing every multi-byte
 * number in little-endian order. build returns a copy of everything written so far. Each instance
 * starts empty through newInstance, and build can be called again after more puts.
 */
package br.com.alneno.indigo.loopkeylib.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LKMessageBuilder {
    private ByteArrayOutputStream _messageOutputStream;

    private LKMessageBuilder() {
        this._messageOutputStream = new ByteArrayOutputStream();
    }

    static public LKMessageBuilder newInstance(){
        return new LKMessageBuilder();
    }

    public LKMessageBuilder putByte(byte b){
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
        _messageOutputStream.write(b);
        return this;
    }

    public LKMessageBuilder putByteArray(byte[] byteArray){
        // A null array throws NullPointerException at byteArray.length.
        _messageOutputStream.write(byteArray,0,byteArray.length);
        return this;
    }

    public LKMessageBuilder putShort(short value){
        // For example, putShort((short)0x1234) writes 34 and then 12.
        ByteBuffer shortBuffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value);
        _messageOutputStream.write(shortBuffer.array(),0,2);
        return this;
    }

    public LKMessageBuilder putInt(int value){
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
        _messageOutputStream.write(buffer.array(),0,4);
        return this;
    }

    public LKMessageBuilder putFloat(float value){
        // Writes the IEEE 754 bit pattern, low byte first.
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value);
        _messageOutputStream.write(buffer.array(),0,4);
        return this;
    }

    public LKMessageBuilder putDouble(double value) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value);
        _messageOutputStream.write(buffer.array(),0,8);
        return this;
    }

    public byte[] build(){
        return _messageOutputStream.toByteArray();
    }

}
