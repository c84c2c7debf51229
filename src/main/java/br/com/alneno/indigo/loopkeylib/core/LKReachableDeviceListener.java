package br.com.alneno.indigo.loopkeylib.core;

import br.com.alneno.indigo.loopkeylib.entity.LKEntity;

import java.util.List;

/**
 * Callback which notifies when some Loop Device is discovered or lost
 *
 * @see LKReachableDevice
 */
public interface LKReachableDeviceListener {
    /**
     * Method which is invoked by the {@link LKReachableDevice}
     * when a new Loop Device is discovered or lost
     *
     * @param reachableDevices List of all {@link br.com.alneno.indigo.loopkeylib.entity.LKEntity}
     */
    void onReachableDevices(List<LKEntity> reachableDevices);
}
