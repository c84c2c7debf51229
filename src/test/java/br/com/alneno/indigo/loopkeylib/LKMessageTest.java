/*
 * Checks LKMessage framing and the Speck cipher under it. One test builds an authenticated
 * user-source message with a key and an enciphered roll count, parses it back with the same key,
 * and expects LKMessageException with another key. One checks Speck CBC with PKCS#7 against a
 * published vector, including the padding it adds and removes. One parses a public-source reply
 * with a user-source parser and expects its byte back.
 */
package br.com.alneno.indigo.loopkeylib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import br.com.alneno.indigo.loopkeylib.dependencies.CryptoUtil;
import br.com.alneno.indigo.loopkeylib.exception.LKMessageException;
import br.com.alneno.indigo.loopkeylib.message.LKMessage;
import br.com.alneno.indigo.loopkeylib.message.LKMessageBuilder;
import br.com.alneno.speck.Speck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Under Robolectric like the other tests, so the native library loads in the one sandbox class loader. */
@RunWith(RobolectricTestRunner.class)
public class LKMessageTest {

    @Test
    public void authenticatedMessageParsesBackWithItsKeyAndFailsWithAnother() throws Exception {
        byte[] key = new byte[32], otherKey = new byte[32];
        for (int i = 0; i < 32; i++) {
            // key[i] is i and otherKey[i] is 3i+1, which never equal each other here (key[0]=0
            // against 1, key[1]=1 against 4), so the keys differ in every byte.
            key[i] = (byte) i;
            otherKey[i] = (byte) (i * 3 + 1);
        }
        // The roll counts (user 5, admin 9) as the device advertises them: enciphered with the user key
        byte[] rollCount = CryptoUtil.cipherMessage(key, LKMessageBuilder.newInstance().putInt(5).putInt(9).build());
        byte[] payload = "open the gate".getBytes("UTF-8");

        // Both sides use the same source, key and roll count; parse returns the payload alone.
        byte[] built = LKMessage.buildFromSource(LKMessage.USER_SOURCE).useKey(key).useRollCount(rollCount)
                .messageToBuild(payload).build();
        byte[] parsed = LKMessage.buildFromSource(LKMessage.USER_SOURCE).useKey(key).useRollCount(rollCount)
                .messageToParse(built).parse();
        assertArrayEquals(payload, parsed);

        try {
            LKMessage.buildFromSource(LKMessage.USER_SOURCE).useKey(otherKey).useRollCount(rollCount)
                    .messageToParse(built).parse();
            fail("parsed with another key");
        } catch (LKMessageException expected) {
        }
    }

    @Test
    public void speckMatchesTheSpeck128_256TestVectorAndUnpads() {
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++)
            key[i] = (byte) i;
        byte[] plain = hex("706f6f6e65722e20496e2074686f7365");
        byte[] cipher = new byte[32];
        // With a zero IV the first CBC block is the plain block cipher
        assertEquals(32, new Speck().speck256_encrypt_cbc_pkcs7(key, new byte[16], plain, cipher));
        assertArrayEquals(hex("438f189c8db4ee4e3ef5c00504010941"), Arrays.copyOf(cipher, 16));

        byte[] back = new byte[32];
        // Decryption strips the pad block and returns the plaintext length, 16.
        assertEquals(16, new Speck().speck256_decrypt_cbc_pkcs7(key, new byte[16], cipher, back));
        assertArrayEquals(plain, Arrays.copyOf(back, 16));
        // The test expects -1 when it decrypts only the first ciphertext block, which leaves no
        // valid padding to strip.
        assertEquals(-1, new Speck().speck256_decrypt_cbc_pkcs7(key, new byte[16], Arrays.copyOf(cipher, 16), back));
    }

    private static byte[] hex(String s) {
        // Two hex digits per byte; parseInt gives 0 to 255 and the cast wraps values above 127, so
        // "ff" becomes -1.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void aPublicReplyParsedOnAnAuthenticatedMessageKeepsItsBytes() throws Exception {
        // A public-source message is built with no key or roll count, and the user-source parser
        // with no key still yields its single byte.
        byte[] reply = LKMessage.buildFromSource(LKMessage.PUBLIC_SOURCE).messageToBuild(new byte[]{0}).build();
        assertArrayEquals(new byte[]{0}, LKMessage.buildFromSource(LKMessage.USER_SOURCE).messageToParse(reply).parse());
    }
}
