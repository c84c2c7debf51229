/*
 * Drives one device through a GATT session step by step: connect opens the link, and after service
 * discovery onConnected fires; enableNotifications is answered by onNotificationsEnabled; write
 * sends the message one packet at a time, each next packet started from onCharacteristicWrite;
 * notified chunks collect in _reply until a whole frame can be reported. The current _gatt is
 * shared state: each Android callback first compares its gatt with it, so callbacks from a closed
 * or replaced connection are ignored. _callback is cleared on the first error or on close.
 */
package br.com.alneno.indigo.loopkeylib.bluetooth.le;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import br.com.alneno.indigo.loopkeylib.bluetooth.BleManagerCallback;

/**
 * Connects over GATT, writes the framed message in 20-byte packets and gathers the notified
 * reply, framed the same way ([length as little-endian short][message]). Any GATT failure or a
 * disconnect is reported once through onError.
 */
public class LKBLEDeviceDriverImpl extends BluetoothGattCallback implements LKBLEDeviceDriver {
    /**
     * The classic minimum ATT payload: a 45-byte frame goes out as three writes, of bytes 0-20,
     * 20-40 and 40-45.
     */
    private static final int PACKET_SIZE = 20;
    private final LKBLEEntity _entity;
    private final Context _context;
    private BleManagerCallback _callback;
    private BluetoothGatt _gatt;
    private BluetoothGattCharacteristic _writeCharacteristic;
    private byte[] _message;
    private int _written;
    /**
     * Collects notified chunks across calls and is emptied only in connect, so each new connection
     * starts a fresh reply.
     */
    private final ByteArrayOutputStream _reply = new ByteArrayOutputStream();

    public LKBLEDeviceDriverImpl(LKBLEEntity entity, Context context) {
        _entity = entity;
        _context = context;
    }

    @Override
    public void setCallback(BleManagerCallback callback) { _callback = callback; }

    @Override
    public LKBLEEntity getEntity() { return _entity; }

    @Override
    public void connect() {
        _reply.reset();
        // autoConnect false asks for a direct connection now, and the outcome arrives in
        // onConnectionStateChange.
        _gatt = _entity.getDevice().connectGatt(_context, false, this);
        // _gatt is null here, so _error(null) passes its identity check and a failed connectGatt
        // still reaches onError.
        if (_gatt == null)
            _error(null);
    }

    @Override
    public void enableNotifications(String service, String characteristic, String descriptor) {
        BluetoothGattCharacteristic c = _characteristic(service, characteristic);
        BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(UUID.fromString(descriptor));
        // A missing connection, service, characteristic or descriptor leaves d null, which ends in
        // onError before _gatt is used.
        if (d == null || !_gatt.setCharacteristicNotification(c, true)) {
            _error(_gatt);
            return;
        }
        // setCharacteristicNotification only routes notifications locally; writing
        // ENABLE_NOTIFICATION_VALUE to the descriptor asks the device to send them, and the result
        // comes in onDescriptorWrite.
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!_gatt.writeDescriptor(d))
            _error(_gatt);
    }

    @Override
    public void write(String service, String characteristic, byte[] message) {
        _writeCharacteristic = _characteristic(service, characteristic);
        if (_writeCharacteristic == null) {
            _error(_gatt);
            return;
        }
        _message = message;
        // Restarting at 0 drops any unfinished earlier write; an empty message sends nothing and
        // gets no callback.
        _written = 0;
        _writeNextPacket(_gatt);
    }

    @Override
    public void close() {
        // Cleared first so the disconnect below is not reported as an error
        BluetoothGatt gatt = _gatt;
        _gatt = null;
        _callback = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != _gatt)
            return;
        // Any other status or state, a disconnect included, counts as an error.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices())
                _error(gatt);
        } else {
            _error(gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != _gatt)
            return;
        if (status == BluetoothGatt.GATT_SUCCESS && _callback != null)
            _callback.onConnected();
        else
            _error(gatt);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt != _gatt)
            return;
        if (status == BluetoothGatt.GATT_SUCCESS && _callback != null)
            _callback.onNotificationsEnabled();
        else
            _error(gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt != _gatt)
            return;
        // Each acknowledged packet starts the next one; after the last, _writeNextPacket returns
        // and the reply arrives by notification.
        if (status == BluetoothGatt.GATT_SUCCESS)
            _writeNextPacket(gatt);
        else
            _error(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != _gatt || characteristic.getValue() == null)
            return;
        byte[] value = characteristic.getValue();
        _reply.write(value, 0, value.length);
        byte[] reply = _reply.toByteArray();
        if (reply.length >= 2) {
            // The first two bytes are an unsigned little-endian length: 0x2C 0x01 gives 300, so
            // the frame is reported once 302 bytes are in, cut to exactly those 302.
            int length = ByteBuffer.wrap(reply, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
            if (reply.length >= length + 2 && _callback != null)
                _callback.onNotificationsReceived(Arrays.copyOf(reply, length + 2));
        }
    }

    private void _writeNextPacket(BluetoothGatt gatt) {
        if (_message == null || _written >= _message.length)
            return;
        int end = Math.min(_written + PACKET_SIZE, _message.length);
        _writeCharacteristic.setValue(Arrays.copyOfRange(_message, _written, end));
        // _written moves on before the write is issued, so the next onCharacteristicWrite
        // continues after this packet.
        _written = end;
        if (!gatt.writeCharacteristic(_writeCharacteristic))
            _error(gatt);
    }

    private BluetoothGattCharacteristic _characteristic(String service, String characteristic) {
        BluetoothGattService s = _gatt == null ? null : _gatt.getService(UUID.fromString(service));
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
    }

    private void _error(BluetoothGatt gatt) {
        BleManagerCallback callback = _callback;
        // Errors from an old connection are dropped, and clearing _callback before calling it lets
        // only the first error reach the caller.
        if (gatt != _gatt || callback == null)
            return;
        _callback = null;
        callback.onError();
    }
}
