/*
 * Base for three message kinds. buildFromSource picks the subclass by source byte, and the fluent
 * use* setters reach only authenticated messages, doing nothing on the others. A message is loaded
 * with messageToBuild or messageToParse, and then build or parse runs. messageToParse may return a
 * new object of the class the received source byte requires, so callers must keep the returned
 * value. Every frame is a little-endian 2-byte length followed by the body.
 */
package br.com.alneno.indigo.loopkeylib.message;

import br.com.alneno.indigo.loopkeylib.exception.LKMessageException;

import java.util.Arrays;

public abstract class LKMessage {
    public final static byte SERVER_SOURCE = 0;
    public final static byte USER_SOURCE = 1;
    public final static byte ADMIN_SOURCE = 2;
    public final static byte PUBLIC_SOURCE = 3;
    /**
     * Holds the payload for build, or the whole framed bytes, length prefix included, for parse.
     */
    protected byte[] _message;

    public static LKMessage buildFromSource(byte source){
        switch (source){
            case SERVER_SOURCE: return new LKRawMessage();
            case USER_SOURCE:
            case ADMIN_SOURCE: return new LKAuthenticatedMessage(source);
            case PUBLIC_SOURCE: return new LKPublicMessage();
            default: throw new IllegalArgumentException("The source is invalid");
        }

    }

    public LKMessage useKey(byte[] key){
        if(this instanceof LKAuthenticatedMessage)
            ((LKAuthenticatedMessage) this).setKey(key);

        return this;
    }

    public LKMessage useAdminKey(byte[] adminKey) {
        if(this instanceof LKAuthenticatedMessage)
            ((LKAuthenticatedMessage) this).setAdminKey(adminKey);

        return this;
    }

    public LKMessage useRollCount(byte[] rollCount){
        if(this instanceof LKAuthenticatedMessage)
            ((LKAuthenticatedMessage) this).setRollCount(rollCount);

        return this;
    }

    public LKMessage messageToBuild(byte[] message){
        _message = message;
        return this;
    }

    public LKMessage messageToParse(byte[] message) throws LKMessageException {
        _message = message;
        byte unpackedMessage[] = _unpack(_message);
        // The source is the first byte after the length; fewer than 3 input bytes throws
        // ArrayIndexOutOfBoundsException.
        byte source = unpackedMessage[0];

        switch (source){
            case SERVER_SOURCE:
                if(!(this instanceof LKRawMessage)){
                    return new LKRawMessage().messageToParse(message);
                }
                break;
            case USER_SOURCE:
            case ADMIN_SOURCE:
                // A user or admin reply keeps this object, which already holds the keys and roll
                // count.
                if(!(this instanceof LKAuthenticatedMessage)){
                    throw new LKMessageException("The LK returned a authenticated message, but I sent a public");
                }

                break;
            case PUBLIC_SOURCE:
                if(!(this instanceof LKPublicMessage)){
                    return new LKPublicMessage().messageToParse(message);
                }
                break;
            default:
                throw new LKMessageException("The LK returned a source that I don't recognize");
        }
        return this;
    }

    // Prefixes the message with its length as a little-endian short
    protected byte[] _pack(byte[] message){
        byte[] completeMessage = LKMessageBuilder.newInstance()
                .putShort((short)message.length)
                .putByteArray(message)
                .build();
        return completeMessage;
    }

    protected byte[] _unpack(byte[] message){
        // Skips the two length bytes without comparing them to the real length.
        return Arrays.copyOfRange(message,2,message.length);
    }

    public abstract byte[] build() throws LKMessageException;
    public abstract byte[] parse() throws LKMessageException;

}
