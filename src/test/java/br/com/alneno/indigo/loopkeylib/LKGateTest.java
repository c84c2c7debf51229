/*
 * Robolectric tests that run LKReachableDeviceImpl's scan, and the communicator it hands out,
 * against a GateDevice. The tests set the device's fields to control its connection status and
 * replies, and read them to count connections and written commands. setUp installs the library,
 * brings the gate in range and subscribes a listener that keeps the latest reachable list;
 * tearDown reverses both. Callback results land in AtomicReferences, and waitFor polls them while
 * draining the main looper so that tasks posted to the main thread run.
 */
package br.com.alneno.indigo.loopkeylib;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import br.com.alneno.indigo.loopkeylib.core.LKCallback;
import br.com.alneno.indigo.loopkeylib.core.LKCommunicator;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDevice;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDeviceImpl;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDeviceListener;
import br.com.alneno.indigo.loopkeylib.entity.LKEntity;
import br.com.alneno.indigo.loopkeylib.message.LKMessageBuilder;
import standin.GateDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reachable-device scan and the communicator, as the example program joins them. */
@RunWith(RobolectricTestRunner.class)
public class LKGateTest {
    /**
     * The advertised service data; the scan test expects the sixteen bytes from index 2 to 17 back
     * as the roll count.
     */
    private static final byte[] SERVICE_DATA = {1, 0, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 5, 3, 2, 1};
    private GateDevice gate;
    private LKReachableDevice reachable;
    /**
     * The latest list reported by the listener; it is null until the first report.
     */
    private final AtomicReference<List<LKEntity>> devices = new AtomicReference<>();
    /**
     * Holds either the reply bytes or the Throwable, so a test tells success from failure by type;
     * it is reset to null before reuse.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();
    private final LKReachableDeviceListener listener = new LKReachableDeviceListener() {
        @Override
        public void onReachableDevices(List<LKEntity> reachableDevices) {
            devices.set(reachableDevices);
        }
    };
    private final LKCallback callback = new LKCallback() {
        @Override
        public void onSuccess(byte[] response) {
            answer.set(response);
        }

        @Override
        public void onError(Throwable cause) {
            answer.set(cause);
        }
    };

    @Before
    public void setUp() {
        LKLib.install(RuntimeEnvironment.getApplication(), new LKMainThreadImpl());
        gate = new GateDevice("C0:FF:EE:00:00:01", "LK Gate", SERVICE_DATA);
        gate.comeInRange();
        reachable = LKReachableDeviceImpl.newInstance();
        reachable.subscribe(listener);
    }

    @After
    public void tearDown() {
        reachable.unsubscribe(listener);
        gate.leaveRange();
    }

    @Test
    public void scannedGateIsReportedAndDroppedAfterItsLifetime() {
        waitFor(() -> devices.get() != null && devices.get().size() == 1, 5000);
        LKEntity entity = devices.get().get(0);
        assertEquals("LK Gate", entity.getName());
        // The serial code is the six bytes of the address given to GateDevice: C0:FF:EE:00:00:01
        // becomes C0 FF EE 00 00 01.
        assertArrayEquals(new byte[]{(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 1}, entity.getSerialCode());
        assertArrayEquals(Arrays.copyOfRange(SERVICE_DATA, 2, 18), entity.getRollCount());

        gate.leaveRange();
        // After leaving range the gate must vanish from the reported list; this wait allows 6000
        // ms, longer than the 5000 ms allowed for it to appear.
        waitFor(() -> devices.get().isEmpty(), 6000);
    }

    @Test
    public void sendWritesTheFramedMessageAndTheReplyReachesOnSuccess() {
        byte[] message = new byte[45];
        Arrays.fill(message, (byte) 7);
        communicator().send(message, callback);
        waitFor(() -> answer.get() != null, 5000);

        // The gate's first command must be the message framed with its length as a short: for 45
        // bytes, the short 45 followed by the 45 bytes.
        assertArrayEquals(LKMessageBuilder.newInstance().putShort((short) 45).putByteArray(message).build(), gate.commands.get(0));
        // A public message: [length][source 3][status 0][crc]
        byte[] reply = (byte[]) answer.get();
        assertEquals(4, reply[0]);
        assertEquals(3, reply[2]);
        assertEquals(0, reply[3]);
    }

    @Test
    public void gattErrorAfterTheRetriesAndWatchdogTimeoutReachOnError() {
        // A nonzero status makes every connection fail; the four connections counted below are the
        // first attempt plus three reconnects.
        gate.connectionStatus = 133;
        communicator().send(new byte[]{1}, callback);
        waitFor(() -> answer.get() != null, 5000);
        assertEquals("Error in Ble communication", ((Throwable) answer.get()).getMessage());
        assertEquals(4, gate.connections);

        gate.connectionStatus = 0;
        // The connection now succeeds but the gate stays silent, so only the watchdog can end the
        // send; exactly one command is written and none is resent.
        gate.answers = false;
        answer.set(null);
        communicator().send(new byte[]{1}, callback);
        waitFor(() -> answer.get() != null, 9000);
        assertEquals("Timeout in Ble Connection", ((Throwable) answer.get()).getMessage());
        assertEquals(1, gate.commands.size());
    }

    private LKCommunicator communicator() {
        // Every test that sends depends on the scan having reported the gate first; the
        // communicator is looked up by that entry's serial code.
        waitFor(() -> devices.get() != null && !devices.get().isEmpty(), 5000);
        return reachable.communicatorForDevice(devices.get().get(0).getSerialCode());
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        // The deadline is fixed at entry; each pass fails the test once it has passed.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs tasks queued on the main looper, and the 50 ms sleep lets background
            // threads make progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void aCopyOfTheSerialFindsTheReachableGate() {
        waitFor(() -> devices.get() != null && !devices.get().isEmpty(), 5000);
        // A fresh array equal only in content, so the lookup must compare serial codes by value,
        // not by reference.
        assertNotNull(reachable.communicatorForDevice(new byte[]{(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 1}));
    }

    @Test
    public void resubscribingWithinAScanCycleKeepsOneScanAndTheLastUnsubscribeStopsIt() throws Exception {
        waitFor(() -> devices.get() != null && !devices.get().isEmpty(), 5000);
        // Baseline count of threads currently inside LKReachableDeviceImpl.run, taken while the
        // scan is active.
        int threads = scanningThreads();
        reachable.unsubscribe(listener);
        reachable.subscribe(listener);
        // Leaves 1.5 s for a second scan thread to appear after the resubscribe; the count must
        // not grow.
        Thread.sleep(1500);
        assertTrue(scanningThreads() <= threads);

        reachable.unsubscribe(listener);
        // Once the last listener is gone, the registered scan callbacks on the default adapter's
        // LE scanner must drop to none within 3 s.
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        waitFor(() -> scanner.getScanCallbacks().isEmpty(), 3000);
    }

    @Test
    public void aSendMadeFromTheAnswerOfAnotherTimesOutOnce() {
        final LKCommunicator communicator = communicator();
        final AtomicInteger timeouts = new AtomicInteger();
        final LKCallback second = new LKCallback() {
            @Override
            public void onSuccess(byte[] response) {
            }

            @Override
            public void onError(Throwable cause) {
                timeouts.incrementAndGet();
            }
        };
        communicator.send(new byte[]{1}, new LKCallback() {
            @Override
            public void onSuccess(byte[] response) {
                // Sent at once, while the first send's watchdog still sleeps
                gate.answers = false;
                communicator.send(new byte[]{1}, second);
            }

            @Override
            public void onError(Throwable cause) {
            }
        });
        waitFor(() -> timeouts.get() > 0, 9000);
        // After the first timeout, waits one more second with the looper drained to catch a
        // duplicate onError; exactly one is allowed.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end, 2000);
        assertEquals(1, timeouts.get());
    }

    @Test
    public void aSendAfterOneAnsweredOnItsSecondConnectionStillGetsThreeReconnects() {
        final LKMainThreadImpl mainThread = new LKMainThreadImpl();
        // The gate refuses the first connection only
        LKLib.install(RuntimeEnvironment.getApplication(), r -> {
            if (gate.connections == 1) gate.connectionStatus = 0;
            mainThread.post(r);
        });
        gate.connectionStatus = 133;
        LKCommunicator communicator = communicator();
        communicator.send(new byte[]{1}, callback);
        waitFor(() -> answer.get() != null, 5000);
        // The first send succeeds on its second connection.
        assertTrue(answer.get() instanceof byte[]);

        gate.connectionStatus = 133;
        answer.set(null);
        communicator.send(new byte[]{1}, callback);
        waitFor(() -> answer.get() != null, 5000);
        assertEquals("Error in Ble communication", ((Throwable) answer.get()).getMessage());
        // Two connections from the first send (refused, then answered) plus four from the second
        // (first try and three reconnects): the earlier retry does not use up the later send's
        // reconnects.
        assertEquals(2 + 4, gate.connections);
    }

    private static int scanningThreads() {
        int threads = 0;
        // A thread counts once for each matching frame on its stack, so a thread with run on its
        // stack twice counts twice.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(LKReachableDeviceImpl.class.getName()) && frame.getMethodName().equals("run"))
                    threads++;
        return threads;
    }
}
