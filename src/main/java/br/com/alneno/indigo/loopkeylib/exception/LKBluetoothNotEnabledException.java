/*
 * Unchecked exception holding just a message, so no throws clause is required.
 */
package br.com.alneno.indigo.loopkeylib.exception;

public class LKBluetoothNotEnabledException extends RuntimeException {
    public LKBluetoothNotEnabledException(String message) {
        super(message);
    }
}
