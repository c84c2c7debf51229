package br.com.alneno.indigo.loopkeylib.bluetooth.le;

import br.com.alneno.indigo.loopkeylib.bluetooth.BleManagerCallback;

/**
 * GATT access to one device; each step is answered through the {@link BleManagerCallback}
 */
public interface LKBLEDeviceDriver {
    void setCallback(BleManagerCallback callback);

    void connect();

    /**
     * Needs discovered services, so call after onConnected; answered by onNotificationsEnabled or
     * onError.
     */
    void enableNotifications(String service, String characteristic, String descriptor);

    void write(String service, String characteristic, byte[] message);

    /**
     * After close no further step is reported.
     */
    void close();

    LKBLEEntity getEntity();
}
