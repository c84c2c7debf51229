package com.jalvolia.zoom.sdk.libs;

/** Decoder of the SDK's hidden strings: the tables are emptied, so it decodes nothing and leaves the pair as given. */
public final class CharPairCipher {
    /**
     * This returns at once, and the pair array is neither read nor changed.
     */
    public static void decipher(char[] pair, char a, char b, char c, char d) {
    }
}
