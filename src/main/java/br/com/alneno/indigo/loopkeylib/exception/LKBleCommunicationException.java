/*
 * Unchecked exception that carries only a message string.
 */
package br.com.alneno.indigo.loopkeylib.exception;

public class LKBleCommunicationException extends RuntimeException {
    public LKBleCommunicationException(String message) {
        super(message);
    }
}
