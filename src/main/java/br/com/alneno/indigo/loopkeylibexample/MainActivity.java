/*
 * Installs the library, subscribes to reachable-device reports, and for each reported device logs
 * its name, serial code and roll count, then tries to send one fixed command to it. Only one
 * exchange runs at a time: _communicate returns at once while _lkCommunicator is set, and both
 * send callbacks release and clear it so a later report can start a new one. onDestroy
 * unsubscribes and releases any exchange still open. Reply payloads are logged as hex through
 * _bytesToHex.
 */
package br.com.alneno.indigo.loopkeylibexample;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import br.com.alneno.indigo.loopkeylib.LKLib;
import br.com.alneno.indigo.loopkeylib.LKMainThreadImpl;
import br.com.alneno.indigo.loopkeylib.core.LKCallback;
import br.com.alneno.indigo.loopkeylib.core.LKCommunicator;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDevice;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDeviceImpl;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDeviceListener;
import br.com.alneno.indigo.loopkeylib.entity.LKEntity;

import java.util.List;

public class MainActivity extends AppCompatActivity implements LKReachableDeviceListener {

    private LKReachableDevice _lkReachableDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LKLib framework initialization
        LKLib.install(getApplicationContext(), new LKMainThreadImpl());

        // LKReachableDevice creation
        _lkReachableDevice = LKReachableDeviceImpl.newInstance();
        // Registers this activity so onReachableDevices receives device lists; onDestroy undoes it
        // with unsubscribe.
        _lkReachableDevice.subscribe(this);
    }

    @Override
    public void onDestroy() {
        _lkReachableDevice.unsubscribe(this);

        // The field is null when no exchange was opened or a callback has already released and
        // cleared it.
        if (_lkCommunicator != null) {
            _lkCommunicator.release();
        }

        super.onDestroy();
    }

    @Override
    public void onReachableDevices(List<LKEntity> lkReachableDeviceList) {
        // Only the first device in a list that yields a communicator gets the command; later ones
        // return early from _communicate while that exchange is open.
        for (LKEntity lkDeviceInfo : lkReachableDeviceList) {
            Log.d("LKLIB", lkDeviceInfo.getName());
            // Serial code and roll count are byte arrays, so they are Base64-encoded to be
            // printable in the log.
            Log.d("LKLIB", Base64.encodeToString(lkDeviceInfo.getSerialCode(), Base64.DEFAULT));
            Log.d("LKLIB", "Device Roll Count: "+ Base64.encodeToString(lkDeviceInfo.getRollCount(), Base64.DEFAULT));
            _communicate(lkDeviceInfo.getSerialCode());
        }
    }



    private LKCommunicator _lkCommunicator = null;

    private void _communicate(byte[] deviceSerialCode) {
        if (_lkCommunicator != null) {
            return;
        }

        String encodedCommand = "AWE9ccFIpavL70OqbcB362zMzehwvHqKhfeDXj1hS4XRFyIZZ8Mf/1Neu93yg31fpQ==";
        // The Base64 text is turned into raw command bytes and sent unchanged to whichever device
        // gets a communicator.
        byte[] command = Base64.decode(encodedCommand, Base64.DEFAULT);

        _lkCommunicator = _lkReachableDevice.communicatorForDevice(deviceSerialCode);
        // With no communicator the field stays null, so the next device or report can try again.
        if (_lkCommunicator == null) {
            return;
        }

        Log.d("LKLIB", "Device Roll Count from communicator: "+ Base64.encodeToString(_lkCommunicator.getRollCount(), Base64.DEFAULT));


        _lkCommunicator.send(command, new LKCallback() {
            @Override
            public void onSuccess(byte[] payload) {
                Log.d("LKLIB", "SUCCESS: " + _bytesToHex(payload));
                // Releasing and then nulling the field reopens the guard in _communicate for the
                // next exchange; the error path below does the same.
                _lkCommunicator.release();
                _lkCommunicator = null;
            }

            @Override
            public void onError(Throwable error) {
                Log.d("LKLIB", "ERROR: " + error.getMessage());
                _lkCommunicator.release();
                _lkCommunicator = null;
            }
        });
    }



    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first, e.g. {0x1A, -1} gives "1AFF";
     * an empty array gives "".
     */
    public static String _bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0..255, so -1 becomes 255 and v >>> 4 is 15;
            // without it the shift would give an index far outside hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
