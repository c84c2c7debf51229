package br.com.alneno.indigo.loopkeylib.bluetooth.le;

import android.bluetooth.BluetoothDevice;

import br.com.alneno.indigo.loopkeylib.entity.LKEntity;

/**
 * A reachable device: the entity seen by listeners, its {@link BluetoothDevice} and how many scan
 * cycles it stays without being seen again
 */
public class LKBLEEntity extends LKEntity {
    private final BluetoothDevice _device;
    /**
     * Zero until setLifeTime; decreaseLifeTime subtracts one on each call with no lower bound, so
     * it can go negative.
     */
    private int _lifeTime;

    public LKBLEEntity(byte[] id, String name, byte[] rollCount, BluetoothDevice device) {
        super(id, name, rollCount);
        _device = device;
    }

    public BluetoothDevice getDevice() { return _device; }

    public int getLifeTime() { return _lifeTime; }
    public void setLifeTime(int lifeTime) { _lifeTime = lifeTime; }
    public void decreaseLifeTime() { _lifeTime--; }
}
