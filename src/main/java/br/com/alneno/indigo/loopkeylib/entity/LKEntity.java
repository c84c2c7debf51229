/*
 * Holds a serial code, name and roll count given at construction, plus RGB colors and a flags byte
 * set afterwards. Arrays are kept as passed, not copied.
 */
package br.com.alneno.indigo.loopkeylib.entity;

public class LKEntity {
    private byte[] _serialCode;
    private String _name;
    private byte[] _rollCount;
    /**
     * Null until setRgbColors runs; _flags likewise stays 0 until setFlags runs.
     */
    private byte[] _rgbColors;
    private byte _flags;

    public LKEntity(byte[] serialCode, String name, byte[] rollCount){
        _serialCode = serialCode;
        _name = name;
        _rollCount = rollCount;
    }

    public byte[] getSerialCode(){ return _serialCode;}
    public String getName(){ return _name;}

    public void setRollCount(byte[] rollCount){ _rollCount = rollCount;}
    public byte[] getRollCount(){ return _rollCount;}

    public byte[] getRgbColors() {
        return _rgbColors;
    }

    public void setRgbColors(byte[] rgbColors) {
        _rgbColors = rgbColors;
    }

    public byte getFlags() {
        return _flags;
    }

    public void setFlags(byte flags) {
        _flags = flags;
    }

}
