package br.com.alneno.indigo.loopkeylib.core;

/**
 * Interface for ble communication with LockId device service
 */
public interface LKCallback {
    /**
     * This method is called by {@link LKCommunicator} to notify
     * that the communication with LockId device service was successful
     *
     * @param response the bytes received from the device
     */
    void onSuccess(byte[] response);

    /**
     * This method is called by {@link LKCommunicator} to notify
     * that some error occurred during the communication with LockId
     * service
     *
     * @param cause the error that occurred
     */
    void onError(Throwable cause);
}
