/*
 * Carries one enrollment result (a JSON string, tags, session and diagnostic ids, and an error
 * message) and turns it into bytes and back. toBytes and fromBytes both use Gson with HTML
 * escaping disabled, so characters such as < and = stay literal. Both also use the charset name
 * built by getCharsetName, which keeps the two directions symmetric.
 */
package com.jalvolia.zoom.sdk;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "ForLoopReplaceableByForEach"})
class EnrollmentPayload implements ZoomEncryptStrings {

    // SerializedName fixes the keys, so renaming a Java field does not change the serialized form.
    @SerializedName("json"                   ) final String        json;
    @SerializedName("tags"                   ) final ArrayList<String>   tags;
    @SerializedName("enrollmentSessionId"    ) final String        enrollmentSessionId;
    @SerializedName("errorMessage"           ) final String              errorMessage;
    @SerializedName("diagnosticSessionId"    ) final String              diagnosticSessionId;
    @SerializedName("diagnosticId"    ) final String              diagnosticId;

    EnrollmentPayload(final String json, final ArrayList<String> tags, final String enrollmentSessionId, final String errorMessage, final String diagnosticSessionId, final String diagnosticId) {
        this.json                   = json;
        this.tags                   = tags;
        this.enrollmentSessionId    = enrollmentSessionId;
        this.errorMessage           = errorMessage;
        this.diagnosticSessionId    = diagnosticSessionId;
        this.diagnosticId            = diagnosticId;
    }

    final byte[] toBytes() throws Exception {
        GsonBuilder builder = new GsonBuilder();
        // Passing the runtime class means a subclass's extra fields are written too.
        String json = builder.disableHtmlEscaping().create().toJson(this, this.getClass());
        return json.getBytes(EnrollmentPayload.getCharsetName().intern());
    }

    static EnrollmentPayload fromBytes(final byte[] data) throws Exception {
        GsonBuilder builder = new GsonBuilder();
        String json = new String(data, 0, data.length, EnrollmentPayload.getCharsetName().intern());
        // Gson fills the final fields without running this class's constructor, so keys missing
        // from the data come back as null.
        return builder.disableHtmlEscaping().create().fromJson(json, EnrollmentPayload.class);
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

        // decodeOffsetA is 96, so len starts at -1, which selects the branch that reads the length
        // from the table's first entry.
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
            // The first character comes from the key; each later one adds the next table byte to
            // the previous character.
            curChar = (char) (decodeKeyC - 1338101803); // starting char
            // The decodeKeyB terms cancel, leaving len - 1 when the length came from the table, so
            // the loop walks the entries down to index 1 and never rereads the length at index 0.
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
