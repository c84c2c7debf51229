/*
 * Computes a 16-bit CRC (polynomial 0x1021, start value 0xffff, most significant bit first) and
 * checks data that carries it.
 */
package br.com.alneno.indigo.loopkeylib.dependencies;

public class Crc16Util {
    public static short calculate(byte[] buffer)
    {
        int crc = 0xffff;

        for( int i=0; i<buffer.length; i++ ) {
            byte data = buffer[i];
            for( int j=0; j<8; j++ ) {
                boolean dataBit = (((data >> (7-j) & 1) == 1));
                boolean crcBit = (((crc >> 15 & 1) == 1));
                crc <<= 1;
                if( dataBit ^ crcBit )
                    crc ^= 0x1021;
            }
        }

        // result is byte-swapped
        int mask = crc & 0xffff;
        // Because putShort writes little-endian, this swap puts the CRC high byte first, so a CRC
        // over the data plus those two bytes gives 0.
        return (short) ((mask << 8) ^ (mask >> 8));
    }

    public static boolean check(byte[] buffer)
    {
        return calculate(buffer) == 0;
    }
}
