/*
 * Unchecked exception with a message only; callers need not declare it.
 */
package br.com.alneno.indigo.loopkeylib.exception;

public class LKBluetoothNotAvailableException extends RuntimeException {
    public LKBluetoothNotAvailableException(String message) {
        super(message);
    }
}
