/*
 * Keeps a table of devices seen in BLE scans, keyed by device id, and pushes snapshots of it to
 * subscribed listeners. The scanner reports advertisements through onNewDeviceFound, which adds or
 * refreshes entries. A background thread, started by the first subscribe, repeatedly starts
 * scanning, ages every entry and, when the table changed, posts the new list to each listener.
 * Entries not reported again within five aging rounds are dropped. Removing the last listener
 * clears the scanning flag, and communicatorForDevice and driverForDevice build drivers only for
 * ids still in the table.
 */
package br.com.alneno.indigo.loopkeylib.core;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import br.com.alneno.indigo.loopkeylib.LKLib;
import br.com.alneno.indigo.loopkeylib.bluetooth.BleNewDeviceCallback;
import br.com.alneno.indigo.loopkeylib.bluetooth.LKBLEScanner;
import br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEDeviceDriver;
import br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEDeviceDriverImpl;
import br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEEntity;
import br.com.alneno.indigo.loopkeylib.entity.LKEntity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class which checks if some
 * {@link br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEDeviceDriver} is in the area
 */
public class LKReachableDeviceImpl implements LKReachableDevice,
        BleNewDeviceCallback, Runnable {
    /**
     * Aging rounds a device survives without being seen; with a 500 ms sleep per pass this is at
     * least 2.5 seconds.
     */
    private static final int MAX_LIFE_TIME = 5;
    private static final int SCANNING_PERIOD = 500;
    /**
     * After 20 passes of 500 ms the scanner is stopped, and the next pass starts it again.
     */
    private static final int SCANNING_RESTART_PERIOD = 10000; // 10 seg
    /**
     * Keys are byte arrays compared by their content, so any array holding a device's id finds it.
     */
    private final Map<byte[], LKBLEEntity> _reachableDevices;
    private LKBLEScanner _LKBLEScanner;
    private volatile boolean _scanningTime;
    private volatile Thread _scanningThread;
    private LKPostExecutionThread _postExecutionThread;
    private final List<LKReachableDeviceListener> _listeners;
    /**
     * Set when the table gains, loses or changes an entry; read and cleared by _updateListeners on
     * the scanning thread.
     */
    private boolean _isUpdateNecessary;
    private int _scanningRestartCounter = 0;

    public LKReachableDeviceImpl(LKBLEScanner bleManager, LKPostExecutionThread postExecutionThread) {
        _LKBLEScanner = bleManager;
        _postExecutionThread = postExecutionThread;
        _listeners = Collections.synchronizedList(new ArrayList<LKReachableDeviceListener>());
        _reachableDevices = new TreeMap<>(new Comparator<byte[]>() {
            @Override
            public int compare(byte[] a, byte[] b) {
                return ByteBuffer.wrap(a).compareTo(ByteBuffer.wrap(b));
            }
        });
    }

    public static LKReachableDeviceImpl newInstance() {
        return new LKReachableDeviceImpl(LKLib.provideBleManager(),
                LKLib.providePostExecutionThread());
    }

    @Override
    public synchronized void subscribe(LKReachableDeviceListener listener) {
        // Taken before the add, so only a listener joining an empty list starts a scanning thread.
        Boolean listEmpty = _listeners.size() == 0;
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
            if (!_reachableDevices.isEmpty()) {
                List<LKEntity> entityDevices = new ArrayList<>();
                entityDevices.addAll(_reachableDevices.values());
                // Called directly on the caller's thread, unlike scan updates, which are posted,
                // so a new listener gets the current table at once.
                listener.onReachableDevices(entityDevices);
            }
            if (listEmpty) {
                _registerScanning();
            }
        }
    }

    @Override
    public synchronized void unsubscribe(LKReachableDeviceListener listener) {
        _listeners.remove(listener);
        if (_listeners.isEmpty()) {
            _unregisterScanning();
        }
    }

    @Override
    public synchronized LKCommunicator communicatorForDevice(byte[] deviceId) {
        LKCommunicator lkCommunicator = null;
        // An id that has aged out of the table, or was never seen, gives null.
        LKBLEEntity entity = _reachableDevices.get(deviceId);
        if (entity != null) {
            lkCommunicator = new LKCommunicator(LKLib.providePostExecutionThread(),
                    new LKBLEDeviceDriverImpl(entity, LKLib.provideContext()));
        }
        return lkCommunicator;
    }

    @Override
    public synchronized void onNewDeviceFound(BluetoothDevice device, byte[] serviceData, byte[] id) {
        // Parsed on every advertisement, since the roll count may change while the device stays in
        // range.
        byte[] rollCount = LKDataParse.getRollCountFromServiceData(serviceData);
        if (!_reachableDevices.containsKey(id)) {
            LKBLEEntity entity = new LKBLEEntity(id, device.getName(), rollCount, device);
            entity.setRgbColors(LKDataParse.getRgbColorFromServiceData(serviceData));
            entity.setFlags(LKDataParse.getFlagsFromServiceData(serviceData));
            entity.setLifeTime(MAX_LIFE_TIME);
            _reachableDevices.put(id, entity);
            _isUpdateNecessary = true;
        } else {
            LKBLEEntity entity = _reachableDevices.get(id);
            // Only a changed roll count marks the table dirty; a plain sighting just restores the
            // lifetime.
            if (!Arrays.equals(entity.getRollCount(), rollCount)) {
                entity.setRollCount(rollCount);
                _isUpdateNecessary = true;
            }
            entity.setLifeTime(MAX_LIFE_TIME);
            _reachableDevices.put(id, entity);
        }
    }

    @Override
    public void run() {
        // Runs on its own thread until unsubscribe clears the flag or a later subscribe starts
        // another thread; while Bluetooth is off the loop spins without sleeping.
        while (_scanningTime && _scanningThread == Thread.currentThread()) {
            try {
                if (_LKBLEScanner.isBtEnabled()) {
                    // Aging and notifying happen only on passes where startScanning reports true.
                    if (_LKBLEScanner.startScanning(this)) {
                        _updateLifeTime();
                        _updateListeners();
                    }
                    Thread.sleep(SCANNING_PERIOD);
                    _scanningRestartCounter += SCANNING_PERIOD;
                    if (_scanningRestartCounter >= SCANNING_RESTART_PERIOD) {
                        _LKBLEScanner.stopScanning();
                        Log.d("LKLIB", "Restart BLE =======================");
                        _scanningRestartCounter = 0;
                    }
                }
            } catch (InterruptedException e) {
                _LKBLEScanner.stopScanning();
                return;
            }
        }
        // When the loop ended because a newer thread took over, the scanner is left running for
        // that thread; it is stopped only after the flag is cleared.
        if (!_scanningTime) {
            _LKBLEScanner.stopScanning();
        }
    }

    @Override
    public LKBLEDeviceDriver driverForDevice(byte[] deviceId) {
        LKBLEDeviceDriverImpl driverImpl = null;
        LKBLEEntity entity = _reachableDevices.get(deviceId);
        if (entity != null) {
            driverImpl = new LKBLEDeviceDriverImpl(entity, LKLib.provideContext());
        }
        return driverImpl;
    }

    private void _registerScanning() {
        _scanningTime = true;
        _scanningThread = new Thread(this);
        _scanningThread.start();
    }

    private void _unregisterScanning() {
        _scanningTime = false;
    }

    private synchronized void _updateLifeTime() {
        Iterator<Map.Entry<byte[], LKBLEEntity>> iterator = _reachableDevices.entrySet().iterator();
        byte[] id = null;
        while (iterator.hasNext()) {
            id = iterator.next().getKey();
            LKBLEEntity deviceById = _reachableDevices.get(id);
            // Each call takes one from every entry, so an entry set to 5 by onNewDeviceFound is
            // removed on the fifth call without a new sighting.
            deviceById.decreaseLifeTime();
            // In a TreeMap, putting an existing key only replaces its value, so the iterator stays
            // valid; removal goes through the iterator for the same reason.
            _reachableDevices.put(id, deviceById);
            if (_reachableDevices.get(id).getLifeTime() <= 0) {
                iterator.remove();
                _isUpdateNecessary = true;
            }
        }
    }

    private synchronized void _updateListeners() {
        if (_isUpdateNecessary) {
            {
                final List<LKEntity> entityDevices;
                // Locks the synchronized list itself, as iterating over it requires, so subscribe
                // and unsubscribe cannot change it mid-loop.
                synchronized (_listeners) {
                    entityDevices = new ArrayList<>();
                    // One snapshot list is shared by every listener's task, so entries added or
                    // removed later do not change what the tasks deliver.
                    entityDevices.addAll(_reachableDevices.values());
                    for (final LKReachableDeviceListener listener : _listeners) {
                        _postExecutionThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReachableDevices(entityDevices);
                            }
                        });
                    }
                }
            }
        }
        _isUpdateNecessary = false;
    }
}
