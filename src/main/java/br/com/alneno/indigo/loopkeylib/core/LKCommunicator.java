/*
 * Runs one request and response exchange with a device over BLE. send frames the message, starts
 * the watchdog and posts a connect; the driver's callbacks then step through connect, enabling
 * notifications on the read characteristic, writing the frame, and taking a notification as the
 * response. A failed step closes the driver and reconnects up to three times before an error is
 * reported, and the watchdog reports a timeout if no response arrives in time. Results reach the
 * LKCallback only through the post-execution thread.
 */
package br.com.alneno.indigo.loopkeylib.core;

import br.com.alneno.indigo.loopkeylib.bluetooth.BleManagerCallback;
import br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEDeviceDriver;
import br.com.alneno.indigo.loopkeylib.exception.LKBleCommunicationException;
import br.com.alneno.indigo.loopkeylib.message.LKMessageBuilder;

/**
 * Sends a message to a device through a
 * {@link br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEDeviceDriver}
 * and reports the response
 */
public class LKCommunicator implements BleManagerCallback,
        WatchDog.WatchDogListener {
    private LKBLEDeviceDriver _deviceDriver;
    private LKCallback _lkCallback;
    private LKPostExecutionThread _postExecutionThread;
    /**
     * Framed copy of the last message given to send; it is written again after every reconnect,
     * because each connect leads back to onNotificationsEnabled.
     */
    private byte[] _message;
    private static final String LOOP_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String LOOP_WRITE_CHARACTERISTIC = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String LOOP_READ_CHARACTERISTIC = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String LOOP_READ_CHARACTERISTIC_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Retries already made for the current send; reset by send and after a final failure.
     */
    private int _tries = 0;
    private WatchDog _watchDog;

    /**
     * Creates a new instance of a {@link LKCommunicator}
     *
     * @param postExecutionThread the {@link LKPostExecutionThread}
     * @param deviceDriver        the {@link br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEDeviceDriver}}
     */
    public LKCommunicator(LKPostExecutionThread postExecutionThread, LKBLEDeviceDriver deviceDriver) {
        _postExecutionThread = postExecutionThread;
        _deviceDriver = deviceDriver;
        _watchDog = new WatchDog();
    }

    public void send(byte[] message, LKCallback callback) {
        // The frame is the payload's length, cast to short, followed by the payload itself.
        _message = LKMessageBuilder.newInstance().putShort((short) message.length).putByteArray(message).build();
        _lkCallback = callback;
        _tries = 0;
        // Started once per send and not restarted by onError, so the timeout covers connect,
        // notification setup, write and every retry.
        _watchDog.register(this);
        _deviceDriver.setCallback(this);
        _connectInPostExecutionThread();
    }

    public void release() {
        _deviceDriver.close();
        _watchDog.unregister();
        _lkCallback = null;
    }

    public byte[] getRollCount() {
        return _deviceDriver.getEntity().getRollCount();
    }

    @Override
    public void onConnected() {
        _deviceDriver.enableNotifications(LOOP_SERVICE, LOOP_READ_CHARACTERISTIC, LOOP_READ_CHARACTERISTIC_DESCRIPTOR);
    }

    @Override
    public void onNotificationsEnabled() {
        _deviceDriver.write(LOOP_SERVICE, LOOP_WRITE_CHARACTERISTIC, _message);
    }

    @Override
    public void onNotificationsReceived(byte[] response) {
        _watchDog.unregister();
        _deviceDriver.close();
        _onSuccessInPostExecutionThread(response);
    }

    @Override
    public void onError() {
        _deviceDriver.close();
        // Errors seen with _tries at 0, 1 and 2 each reconnect, so the fourth failure in one send
        // is reported, after four connection attempts in total.
        if (_tries >= 3) {
            _watchDog.unregister();
            _onErrorInPostExecutionThread(
                    new LKBleCommunicationException(
                            "Error in Ble communication"));
            _tries = 0;
        } else {
            _deviceDriver.setCallback(this);
            _connectInPostExecutionThread();
            _tries++;
        }
    }

    @Override
    public void onTimeOutExpired() {
        // The watchdog fires only while it is still registered, so this path follows neither a
        // received response nor a reported error.
        _deviceDriver.close();
        _onErrorInPostExecutionThread(new LKBleCommunicationException("Timeout in Ble Connection"));
    }

    private void _connectInPostExecutionThread() {
        _postExecutionThread.post(new Runnable() {
            @Override
            public void run() {
                _deviceDriver.connect();
            }
        });
    }

    private void _onErrorInPostExecutionThread(final RuntimeException exception) {
        _postExecutionThread.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is posted, so a release in between
                // suppresses the callback.
                if (_lkCallback != null) {
                    _lkCallback.onError(exception);
                }
            }
        });
    }

    private void _onSuccessInPostExecutionThread(final byte[] response) {
        _postExecutionThread.post(new Runnable() {
            @Override
            public void run() {
                if (_lkCallback != null) {
                    _lkCallback.onSuccess(response);
                }
            }
        });
    }
}
