package br.com.alneno.indigo.loopkeylib.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Called by {@link LKBLEScanner} for each advertisement of a device with service data
 */
public interface BleNewDeviceCallback {
    /**
     * @param device      the advertising device
     * @param serviceData the advertised service data
     * @param id          the device id; the same device always gets the same array instance
     */
    void onNewDeviceFound(BluetoothDevice device, byte[] serviceData, byte[] id);
}
