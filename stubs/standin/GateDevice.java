// Stand-in (stubs/): a BLE gate-lock device, a plain stand-in over Robolectric's Bluetooth shadows.
// While in range it advertises its service data to every running LE scan, accepts GATT connections
// on the lock's service and answers each written command with a notification.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.alneno.indigo.loopkeylib.message.LKPublicMessage;

/**
 * Builds one advertisement up front; while inRange holds, a daemon thread pushes it to the
 * scanner's callbacks. Each connection gets the lock's service, and the app's callback is wrapped
 * so that written packets are joined into length-prefixed commands and answered on the main
 * looper.
 */
public class GateDevice {
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID READ = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final ScanResult advertisement;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean inRange;
    /** GATT status given to a connection; anything but GATT_SUCCESS refuses it. */
    public volatile int connectionStatus = BluetoothGatt.GATT_SUCCESS;
    /** When false the gate takes commands and never answers. */
    public volatile boolean answers = true;
    /** The framed commands received, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    public volatile int connections;

    /** Switches the phone's Bluetooth on and places a gate with this address and service data. */
    public GateDevice(String address, String name, byte[] serviceData) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        // One advertising structure: 128-bit service data (type 0x21), UUID little-endian first
        ByteBuffer record = ByteBuffer.allocate(2 + 16 + serviceData.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) (1 + 16 + serviceData.length)).put((byte) 0x21)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).put(serviceData);
        // RSSI is fixed at -60 and the timestamp at 0, where a real scan reports the measured
        // signal strength and the time the packet arrived.
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, 0);
    }

    /** Advertises until leaveRange, or until the run that placed the gate ends (the phone's adapter is a new one). */
    public void comeInRange() {
        inRange = true;
        final BluetoothAdapter phone = BluetoothAdapter.getDefaultAdapter();
        Thread advertiser = new Thread(() -> {
            while (inRange) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != phone) inRange = false;
                else if (adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
                    ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
                    // Every registered scan callback gets the result, whatever ScanFilters the
                    // scan was started with; a real scanner delivers only matching results.
                    for (ScanCallback callback : scanner.getScanCallbacks())
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        advertiser.setDaemon(true);
        advertiser.start();
    }

    public void leaveRange() {
        inRange = false;
    }

    private void accept(final BluetoothGatt gatt) {
        connections++;
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(read);
        final BluetoothGattCallback app = shadow.getGattCallback();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] packet = c.getValue();
                received.write(packet, 0, packet.length);
                app.onCharacteristicWrite(g, c, status);
                byte[] command = received.toByteArray();
                int length = command.length < 2 ? -1
                        : ByteBuffer.wrap(command, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                if (length < 0 || command.length < length + 2)
                    return;
                received.reset();
                commands.add(command);
                if (answers)
                    main.post(() -> {
                        if (!shadow.isConnected())
                            return;
                        // The answer: a public message whose one byte says the command was taken
                        read.setValue(((LKPublicMessage) new LKPublicMessage().messageToBuild(new byte[]{0})).build());
                        // The answer reaches the app whether or not it enabled notifications
                        // through the CCCD descriptor, which a real BLE peripheral requires before
                        // it notifies.
                        app.onCharacteristicChanged(g, read);
                    });
            }
        });
        main.post(() -> {
            if (connectionStatus == BluetoothGatt.GATT_SUCCESS)
                gatt.connect();
            else
                app.onConnectionStateChange(gatt, connectionStatus, 0);
        });
    }
}
