package br.com.alneno.indigo.loopkeylib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Scans with the Bluetooth LE API and hands each device's service data and id to a
 * {@link BleNewDeviceCallback}. The id is the device address as bytes, kept per address so the
 * same device always reports the same array.
 */
public class LKBLEScanner {
    private final Map<String, byte[]> _ids = new HashMap<>();
    private BleNewDeviceCallback _callback;
    private ScanCallback _scanCallback;

    public boolean isBtEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts a scan unless one is running; returns whether a scan is running.
     */
    public synchronized boolean startScanning(BleNewDeviceCallback callback) {
        // The callback is replaced even while a scan runs, so the latest caller takes over the
        // results.
        _callback = callback;
        if (_scanCallback != null)
            return true;
        BluetoothLeScanner scanner = _scanner();
        if (scanner == null)
            return false;
        _scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                _onResult(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                synchronized (LKBLEScanner.this) {
                    // Cleared so the next startScanning starts a new scan instead of treating the
                    // failed one as running.
                    _scanCallback = null;
                }
            }
        };
        scanner.startScan(_scanCallback);
        return true;
    }

    public synchronized void stopScanning() {
        BluetoothLeScanner scanner = _scanner();
        if (_scanCallback != null && scanner != null)
            scanner.stopScan(_scanCallback);
        // Cleared even when Bluetooth is off, so the next start begins afresh.
        _scanCallback = null;
    }

    private BluetoothLeScanner _scanner() {
        return isBtEnabled() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
    }

    private void _onResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null || record.getServiceData() == null)
            return;
        for (byte[] serviceData : record.getServiceData().values()) {
            // The roll count ends at offset 18 of the service data
            if (serviceData != null && serviceData.length >= 18) {
                BleNewDeviceCallback callback;
                byte[] id;
                // The callback and id are read under the lock, but the callback runs outside it so
                // a slow callback does not block start or stop.
                synchronized (this) {
                    callback = _callback;
                    String address = result.getDevice().getAddress();
                    id = _ids.get(address);
                    if (id == null) {
                        // Each colon-separated hex pair becomes one byte, e.g. "01:02:03:04:05:FF"
                        // gives {1, 2, 3, 4, 5, -1}.
                        String[] parts = address.split(":");
                        id = new byte[parts.length];
                        for (int i = 0; i < parts.length; i++)
                            id[i] = (byte) Integer.parseInt(parts[i], 16);
                        _ids.put(address, id);
                    }
                }
                if (callback != null)
                    callback.onNewDeviceFound(result.getDevice(), serviceData, id);
                // Only the first service data entry that is long enough is reported per
                // advertisement.
                return;
            }
        }
    }
}
