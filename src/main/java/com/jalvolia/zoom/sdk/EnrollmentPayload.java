package com.jalvolia.zoom.sdk;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "ForLoopReplaceableByForEach"})
class EnrollmentPayload implements ZoomEncryptStrings {

    @com.jalvolia.zoom.sdk.libs.p(ˊ = "json"                   ) final String        json;
    @com.jalvolia.zoom.sdk.libs.p(ˊ = "tags"                   ) final ArrayList<String>   tags;
    @com.jalvolia.zoom.sdk.libs.p(ˊ = "enrollmentSessionId"    ) final String        enrollmentSessionId;
    @com.jalvolia.zoom.sdk.libs.p(ˊ = "errorMessage"           ) final String              errorMessage;
    @com.jalvolia.zoom.sdk.libs.p(ˊ = "diagnosticSessionId"    ) final String              diagnosticSessionId;
    @com.jalvolia.zoom.sdk.libs.p(ˊ = "diagnosticId"    ) final String              diagnosticId;

    EnrollmentPayload(final String json, final ArrayList<String> tags, final String enrollmentSessionId, final String errorMessage, final String diagnosticSessionId, final String diagnosticId) {
        this.json                   = json;
        this.tags                   = tags;
        this.enrollmentSessionId    = enrollmentSessionId;
        this.errorMessage           = errorMessage;
        this.diagnosticSessionId    = diagnosticSessionId;
        this.diagnosticId            = diagnosticId;
    }

    final byte[] toBytes() throws Exception {
        com.jalvolia.zoom.sdk.libs.L builder = new com.jalvolia.zoom.sdk.libs.L();
        String json = builder.ˋ().ॱ().ˎ(this, this.getClass());
        return json.getBytes(EnrollmentPayload.getCharsetName().intern());
    }

    static EnrollmentPayload fromBytes(final byte[] data) throws Exception {
        com.jalvolia.zoom.sdk.libs.L builder = new com.jalvolia.zoom.sdk.libs.L();
        String json = new String(data, 0, data.length, EnrollmentPayload.getCharsetName().intern());
        EnrollmentPayload result = (EnrollmentPayload) com.jalvolia.zoom.sdk.libs.ac.ˏ(EnrollmentPayload.class).cast(builder.ˋ().ॱ().ॱ(json, EnrollmentPayload.class));

        return result;
    }

    private static byte decodeTable[] = {};
    private static int decodeKeyB = 197088962;
    private static int decodeKeyC = 1338101888;
    private static int decodeOffsetA = 96;

    // Decodes the charset name used for the JSON bytes from the table.
    @SuppressWarnings("SameParameterValue")
    private static String getCharsetName() {
        int i, len;
        int next;
        char curChar;
        boolean fromTable;
        StringBuilder strBuf = new StringBuilder();

        len = decodeOffsetA - 97;
        fromTable = len == -1;

        if (fromTable) {
            // The length is stored as the first table entry
            if (decodeTable != null) {
                len = (byte) (decodeTable[decodeKeyB - 197088962] + decodeOffsetA);
            } else {
                len = (short) (((short[])null)[decodeKeyB - 197088962] + decodeOffsetA);
            }
        }

        if (len > 0) {
            curChar = (char) (decodeKeyC - 1338101803); // starting char
            next = -197088962 + len - 2 + decodeKeyB + (fromTable ? 1 : 0);

            strBuf.append(curChar);
            for (i = 1; i < len; ++i) {
                if (decodeTable != null) {
                    curChar += decodeTable[next--];
                } else {
                    curChar += ((short[])null)[next--];
                }
                strBuf.append(curChar);
            }
        }

        return strBuf.toString();
    }
}
