/*
 * Reads roll count, colour and flags from fixed offsets of advertised service data, returning
 * null, or 0 for flags, when the data is too short.
 */
package br.com.alneno.indigo.loopkeylib.core;

class LKDataParse {
    static byte[] getRollCountFromServiceData(byte[] serviceData) {
        byte[] rc = null;
        if (serviceData.length >= 18) {
            rc = new byte[16];
            System.arraycopy(serviceData, 2, rc, 0, 16);
        }
        return rc;
    }

    static byte[] getRgbColorFromServiceData(byte[] serviceData) {
        byte[] rgbColors = null;
        if (serviceData.length >= 22) {
            rgbColors = new byte[3];
            // Bytes 19 to 21 are read in reverse, so index 21 becomes the first colour byte.
            rgbColors[0] = serviceData[21];
            rgbColors[1] = serviceData[20];
            rgbColors[2] = serviceData[19];
        }
        return rgbColors;
    }

    static byte getFlagsFromServiceData(byte[] serviceData) {
        byte flags = 0;
        if (serviceData.length >= 19) {
            flags = serviceData[18];
        }
        return flags;
    }
}
