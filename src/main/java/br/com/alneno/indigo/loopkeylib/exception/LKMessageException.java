/*
 * Checked exception with a message only, thrown when building or parsing messages fails.
 */
package br.com.alneno.indigo.loopkeylib.exception;

public class LKMessageException extends Exception {
    public LKMessageException(String message) {
        super(message);
    }
}
