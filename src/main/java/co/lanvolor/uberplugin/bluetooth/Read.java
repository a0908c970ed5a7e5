/*
 * Turns per-device read requests into BluetoothLeService calls. One static speed, set by
 * setReadSpeed, is passed with every setChannel call. startRead works on the caller's thread,
 * while partialRead does the same channel-and-UID sequence on a new thread.
 */
package co.lanvolor.uberplugin.bluetooth;

import android.util.Log;

/**
 * Manage state around reads and writes
 * Also allow user to change which channel for read/write
 */
public class Read {
    static private final String TAG = "BitToys_" + Read.class.getSimpleName();

    /**
     * Shared by every device; it starts at 100 until setReadSpeed changes it.
     */
    private static int speed = 100;

    /**
     * Stops the reader for the address; the channel argument is not passed on.
     */
    public static void stopRead(String address, int channel) {
        Log.i(TAG, "stopRead");
        BluetoothLeService.stopReader(address);
    }

    public static void partialRead(final String address, final int channel) {
        Log.i(TAG, "partialRead");

        Thread t = new Thread() {
            public void run() {
                DeviceManager.outputDebugMessage("calling BluetoothLeService.setChannel");
                BluetoothLeService.setChannel(address, channel, speed);
                DeviceManager.outputDebugMessage("calling BluetoothLeService.startReadUID");
                BluetoothLeService.startReadUID(address);
            }
        };
        t.start();
    }

    public static void setReadSpeed(int sp) {
        Log.i(TAG, "SetReadSpeed = " + sp);
        speed = sp;
    }

    /**
     * The channel is set before the read starts; fullRead picks startReadData, otherwise
     * startReadUID.
     */
    public static void startRead(String address, int channel, boolean fullRead) {
        BluetoothLeService.setChannel(address, channel, speed);

        if (fullRead) {
            Log.i(TAG, "startRead FULL: " + address + "/" + channel);
            BluetoothLeService.startReadData(address);
        } else {
            Log.i(TAG, "startRead Half: " + address + "/" + channel);
            BluetoothLeService.startReadUID(address);
        }
    }
}
