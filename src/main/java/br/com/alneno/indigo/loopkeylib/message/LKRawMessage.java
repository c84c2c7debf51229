/*
 * Only adds or strips the 2-byte length prefix, nothing more.
 */
package br.com.alneno.indigo.loopkeylib.message;

public class LKRawMessage extends LKMessage {

    public byte[] build() {
        return _pack(_message);
    }

    public byte[] parse() {
        return  _unpack(_message);
    }
}
