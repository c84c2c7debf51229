/*
 * Static helpers read or change values in a JSON object under keys that decodeString builds from
 * pairs of ints. The parity of the stepped opIndex and lastOp counters chooses between branches.
 * readLong and writeLong share one key; readCount and incrementAndGet share a second;
 * readStoredInt, decrementCount and resetCount share a third; increment and decrement share a
 * fourth. toBytes decodes a fifth string as the charset for the serialized object. The counters
 * are shared static state, so the order of calls changes which branch each method takes.
 */
package com.jalvolia.zoom.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and updates a stored long and several counters in a JSON object.
 * The keys are kept as encoded strings and decoded on each access.
 */
final class JsonCounterStore implements ZoomEncryptStrings {
    // Decoding table and constants used by decodeString.
    private static byte[] keyBytes = {};
    /**
     * Added to the salt argument to form the first decoded character.
     */
    private static int keyMask = -1504523265;
    /**
     * keyOffset - 113 decides whether decodeString takes lengths from the table. With 112 the
     * result is -1, which selects the table path.
     */
    private static int keyOffset = 112;
    /**
     * Base added to a caller's index to find that string's table entry.
     */
    private static int  keySalt = 69398476;
    // State for the opaque branch conditions below.
    private static int  lastOp;
    /**
     * Both counters stay in 0..127 because each step is taken modulo 128.
     */
    private static int  opIndex = 1;

    private int hashCodeOfSuper() {
        return super.hashCode();
    }

    static long readLong() throws Exception {
        int step = opIndex + 103;
        lastOp = step % 128;
        String decoded;
        long optLong;
        // An even step reads with default 0 and an odd one with default 1. Starting from opIndex
        // 1, the step is 104, so a missing key yields 0.
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            decoded = decodeString(1504523373, -69398476).intern();
            optLong = 0L;
        } else {
            decoded = decodeString(1504523373, -69398476).intern();
            optLong = 1L;
        }
        return ((JSONObject) null).optLong(decoded, optLong);
    }

    /**
     * Uses the same key pair as readLong.
     */
    static void writeLong(long j) throws Exception {
        int step = opIndex + 95;
        lastOp = step % 128;
        int parity = step % 2;
        ((JSONObject) null).put(decodeString(1504523373, -69398476).intern(), j);
        // Advances opIndex from lastOp, so the next method's branch depends on this call.
        int next = lastOp + 9;
        opIndex = next % 128;
        if ((next % 2 == 0 ? 72 : 15) != 15) {
            int trap = 20 / 0;
        }
    }

    static int readCount() throws JSONException {
        int step = opIndex + 111;
        lastOp = step % 128;
        int parity = step % 2;
        // optInt with default 0, so a missing key counts as zero.
        int count = ((JSONObject) null).optInt(decodeString(1504523375, -69398465).intern(), 0);
        int next = opIndex + 93;
        lastOp = next % 128;
        if ((next % 2 != 0 ? 58 : 69) != 58) {
            return count;
        }
        int length = ((Object[]) null).length;
        return count;
    }

    static int incrementAndGet() throws JSONException {
        int step = opIndex + 81;
        lastOp = step % 128;
        int parity = step % 2;
        // Reads with default 0 and adds 1, so on a missing key the first call stores and returns
        // 1.
        int jsonObjectInternal = ((JSONObject) null).optInt(decodeString(1504523375, -69398465).intern(), 0) + 1;
        ((JSONObject) null).put(decodeString(1504523375, -69398465).intern(), jsonObjectInternal);
        int next = lastOp + 45;
        opIndex = next % 128;
        int nextParity = next % 2;
        return jsonObjectInternal;
    }

    /**
     * optInt without a default also gives 0 for a missing value. Both branches read the same key.
     */
    static int readStoredInt() throws JSONException {
        int step = opIndex + 79;
        lastOp = step % 128;
        int result;
        if ((step % 2 != 0 ? 71 : 98) != 71) {
            result = ((JSONObject) null).optInt(decodeString(1504523375, -69398449).intern());
        } else {
            result = ((JSONObject) null).optInt(decodeString(1504523375, -69398449).intern());
            ((JsonCounterStore) null).hashCodeOfSuper();
        }
        int next = lastOp + 17;
        opIndex = next % 128;
        if ((next % 2 == 0 ? 65 : 46) != 65) {
            return result;
        }
        ((JsonCounterStore) null).hashCodeOfSuper();
        return result;
    }

    static int decrementCount() throws JSONException {
        int step = opIndex + 119;
        lastOp = step % 128;
        int parity = step % 2;
        // Clamped at zero: a stored 3 becomes 2, while a stored 0 or a missing key gives 0, which
        // is written back.
        int decoded = Math.max(0, ((JSONObject) null).optInt(decodeString(1504523375, -69398449).intern()) - 1);
        ((JSONObject) null).put(decodeString(1504523375, -69398449).intern(), decoded);
        int next = lastOp + 27;
        opIndex = next % 128;
        if ((next % 2 == 0 ? 1 : 0) != 1) {
            return decoded;
        }
        ((JsonCounterStore) null).hashCodeOfSuper();
        return decoded;
    }

    /**
     * Sets the key shared with readStoredInt and decrementCount to 0. Unlike most methods here, it
     * seeds opIndex from lastOp.
     */
    static void resetCount() throws JSONException {
        int step = lastOp + 39;
        opIndex = step % 128;
        int parity = step % 2;
        ((JSONObject) null).put(decodeString(1504523375, -69398449).intern(), 0);
        int next = lastOp + 75;
        opIndex = next % 128;
        if ((next % 2 != 0 ? 1 : 0) != 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    static void increment() throws JSONException {
        int step = opIndex + 109;
        lastOp = step % 128;
        int parity = step % 2;
        // Adds one to the fourth counter, treating a missing key as 0.
        int jsonObjectInternal = ((JSONObject) null).optInt(decodeString(1504523375, -69398429).intern()) + 1;
        ((JSONObject) null).put(decodeString(1504523375, -69398429).intern(), jsonObjectInternal);
        int next = lastOp + 31;
        opIndex = next % 128;
        if ((next % 2 == 0 ? 36 : 16) != 16) {
            ((JsonCounterStore) null).hashCodeOfSuper();
        }
    }

    static void decrement() throws JSONException {
        int step = opIndex + 47;
        lastOp = step % 128;
        int parity = step % 2;
        int jsonObjectInternal = ((JSONObject) null).optInt(decodeString(1504523375, -69398429).intern());
        // Only a positive value is lowered and written back, so this counter never goes below zero
        // and a missing key stays unset.
        if ((jsonObjectInternal > 0 ? 26 : 56) == 26) {
            int next = lastOp + 31;
            opIndex = next % 128;
            int nextParity = next % 2;
            jsonObjectInternal--;
            ((JSONObject) null).put(decodeString(1504523375, -69398429).intern(), jsonObjectInternal);
            int last = lastOp + 55;
            opIndex = last % 128;
            int lastParity = last % 2;
        }
    }

    /**
     * Serializes the object to a string and encodes it with the charset named by the decoded
     * string. Any exception is printed and null returned.
     */
    static byte[] toBytes() {
        int step = lastOp + 7;
        opIndex = step % 128;
        // Both branches encode the same way; the parity only picks which one runs.
        int branch = step % 2 == 0 ? 61 : 99;
        byte[] bytes;
        try {
            if (branch != 99) {
                bytes = ((JSONObject) null).toString().getBytes(decodeString(1504523350, -69398389).intern());
                ((JsonCounterStore) null).hashCodeOfSuper();
            } else {
                bytes = ((JSONObject) null).toString().getBytes(decodeString(1504523350, -69398389).intern());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        int next = lastOp + 45;
        opIndex = next % 128;
        if ((next % 2 == 0 ? 1 : 0) != 1) {
            return bytes;
        }
        int trap = 14 / 0;
        return bytes;
    }

    /** Rebuilds an encoded string from its first character value and its position in the table. */
    private static String decodeString(int salt, int index) {
        StringBuilder sb = new StringBuilder();
        // With keyOffset 112 this is -1, so fromTable becomes 1 and the real length is the table
        // entry at keySalt + index plus keyOffset.
        int length = keyOffset - 113;
        int fromTable;
        if ((length == -1 ? 20 : 56) != 56) {
            fromTable = 1;
        } else {
            fromTable = 0;
        }
        if (fromTable != 0) {
            if ((keyBytes != null ? 36 : 58) != 36) {
                length = (short) (((short[]) null)[keySalt + index] + keyOffset);
            } else {
                length = (byte) (keyBytes[keySalt + index] + keyOffset);
            }
        }
        // A length of 0 or less returns an empty string.
        if ((length > 0 ? 0 : 1) == 0) {
            // Reading starts length - 1 entries past the length entry and walks backwards. With
            // length 4, it reads entries +3, +2 and +1.
            int start = index + length - 2 + keySalt;
            int shift;
            if (fromTable != 0) {
                int step = opIndex + 25;
                lastOp = step % 128;
                if (step % 2 != 0) {}
                shift = 1;
            } else {
                shift = 0;
            }
            int position = start + shift;
            // The first character comes straight from salt + keyMask. Each later one adds the next
            // table byte to the previous character.
            char c = (char) (salt + keyMask);
            sb.append(c);
            // Runs length - 1 times, so with the first character the result has length characters.
            for (int n = 1; (n < length ? 59 : 44) != 44; n++) {
                int step = opIndex + 119;
                lastOp = step % 128;
                advance: {
                    int next;
                    if ((step % 2 != 0 ? 9 : 96) != 96) {
                        byte[] table = keyBytes;
                        int trap = 10 / 0;
                        if ((table != null ? 0 : 1) == 1) {
                            next = position - 1;
                            c += (short) ((short[]) null)[position];
                            position = next;
                            break advance;
                        }
                    } else if (keyBytes == null) {
                        next = position - 1;
                        c += (short) ((short[]) null)[position];
                        position = next;
                        break advance;
                    }
                    int branch = opIndex + 93;
                    lastOp = branch % 128;
                    int following;
                    int value;
                    if (branch % 2 != 0) {
                        byte[] table = keyBytes;
                        following = position + 12;
                        value = c / table[position];
                    } else {
                        byte[] table = keyBytes;
                        following = position - 1;
                        value = c + table[position];
                    }
                    c = (char) value;
                    position = following;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
