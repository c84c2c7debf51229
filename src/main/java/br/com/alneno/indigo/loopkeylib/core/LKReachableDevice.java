package br.com.alneno.indigo.loopkeylib.core;

import br.com.alneno.indigo.loopkeylib.bluetooth.le.LKBLEDeviceDriver;

/**
 * Interface used for tracking reachable devices and notifying {@link LKReachableDeviceListener}s
 */

public interface LKReachableDevice {

    /**
     * Subscribes the callback on the {@link LKReachableDeviceListener}
     *
     * @param observer callback to notify that some Loop Device was discovered or lost
     */
    void subscribe(LKReachableDeviceListener observer);

    /**
     * Unregister the callback on the {@link LKReachableDeviceListener}
     *
     * @param observer callback to notify that some Loop Device was discovered or lost
     */
    void unsubscribe(LKReachableDeviceListener observer);

    /**
     * Returns a communicator used for communications with the Loop Device
     *
     * @param deviceId the device Id
     * @return the new Communicator with the Loop Device with deviceId device id if its is in the area
     */
    LKCommunicator communicatorForDevice(byte[] deviceId);

    /**
     * Returns a driver for the device, or null when the device is not currently reachable.
     */
    LKBLEDeviceDriver driverForDevice(byte[] deviceId);
}
