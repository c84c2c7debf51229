package br.com.alneno.indigo.loopkeylib.bluetooth;

/**
 * Steps of a GATT exchange reported by a
 * {@link br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEDeviceDriver}
 */
public interface BleManagerCallback {
    void onConnected();

    void onNotificationsEnabled();

    void onNotificationsReceived(byte[] response);

    /**
     * Reported at most once by LKBLEDeviceDriverImpl; no other step follows it.
     */
    void onError();
}
