/*
 * Keeps one GATT connection per reader address, turning reader commands into text writes and the
 * reader's notified frames into broadcasts. createNewConnection opens a link and gives the address
 * an empty write queue. Once services are found, the callback enables notifications and pushes VER
 * to the front of that queue. The static command methods only enqueue: a write starts when the
 * queue was empty, and each onCharacteristicWrite drops the head and writes the next, so one write
 * per reader is in flight. Both maps are static, so every instance shares them, and all access is
 * guarded by connectionMap's lock.
 */
package co.lanvolor.uberplugin.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Bound service that talks to the tag readers over GATT. Commands are text written to the reader's
 * command characteristic, one write at a time per reader: VER, BAT, CH|channel|speed, UID, DATA,
 * STOP and LED|mode|r|g|b|rstep|gstep|bstep. The reader notifies text frames on its frame
 * characteristic: V|version, B|battery, L|battery (low battery), N (NFC sleep); any other frame is
 * a tag frame, passed on unchanged for HelperClass to read. Every report goes out as a broadcast
 * that Receiver listens for.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BitToys_" + BluetoothLeService.class.getSimpleName();

    /**
     * The reader's service, with a command characteristic that is written and a frame
     * characteristic that notifies; CLIENT_CONFIG is the descriptor written to switch those
     * notifications on.
     */
    public static final UUID READER_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID FRAME_CHARACTERISTIC = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Actions of the broadcasts sent by broadcast(); every intent also carries the reader's name
     * and address under EXTRA_NAME and EXTRA_ADDRESS.
     */
    static final String ACTION_GATT_CONNECTED = "com.BitToys.bluetooth.le.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.BitToys.bluetooth.le.ACTION_GATT_DISCONNECTED";
    static final String ACTION_DATA_AVAILABLE = "com.BitToys.bluetooth.le.ACTION_DATA_AVAILABLE";
    static final String ACTION_BATTERY = "com.BitToys.bluetooth.le.EXTRA_BATTERY";
    static final String ACTION_BLE_VERSION = "com.BitToys.bluetooth.le.EXTRA_BLE_VERSION";
    static final String ACTION_LOW_BATTERY = "com.BitToys.bluetooth.le.LOW_BATTERY";
    static final String ACTION_NFC_DISCONNECT = "com.BitToys.bluetooth.le.NFC_DISCONNECT";
    static final String EXTRA_DATA = "com.BitToys.Ble.EXTRA_DATA";
    static final String EXTRA_NAME = "com.BitToys.Ble.EXTRA_NAME";
    static final String EXTRA_ADDRESS = "com.BitToys.Ble.EXTRA_ADDRESS";
    static final String EXTRA_BATTERY = "com.BitToys.Ble.EXTRA_BATTERY";
    static final String EXTRA_BLE_VERSION = "com.BitToys.Ble.EXTRA_BLE_VERSION";

    /** Open connections by reader address, and the commands waiting for the write in flight. */
    private static final Map<String, BluetoothGatt> connectionMap = new HashMap<String, BluetoothGatt>();
    /**
     * The head of each queue is the command being written, or one waiting for service discovery.
     * An address has a queue from createNewConnection until clear_connectionMap, and write drops
     * commands for an address without one.
     */
    private static final Map<String, LinkedList<byte[]>> pendingWrites = new HashMap<String, LinkedList<byte[]>>();

    /**
     * Set by initialize; createNewConnection refuses while this is null, so initialize must run
     * first.
     */
    private BluetoothAdapter bluetoothAdapter;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** False when the phone has no Bluetooth adapter. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager and a manager without an adapter both end in false.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter");
            return false;
        }
        return true;
    }

    public boolean createNewConnection(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "Adapter not initialized or no address");
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        synchronized (connectionMap) {
            // The queue exists before connectGatt so callbacks for this address find it;
            // connecting again to the same address replaces the old queue and its pending
            // commands.
            pendingWrites.put(address, new LinkedList<byte[]>());
        }
        BluetoothGatt gatt = device.connectGatt(this, false, gattCallback);
        synchronized (connectionMap) {
            // onConnectionStateChange also stores the gatt, so the map holds it whichever of the
            // two runs first.
            connectionMap.put(address, gatt);
        }
        return true;
    }

    public void destroyConnection(String address) {
        BluetoothGatt gatt;
        synchronized (connectionMap) {
            gatt = connectionMap.get(address);
        }
        // Only disconnects: the gatt stays in the map and its queue keeps its commands; an unknown
        // address is ignored.
        if (gatt != null) gatt.disconnect();
    }

    /** Disconnects every reader; their connections stay open until close(). */
    public void disconnect() {
        synchronized (connectionMap) {
            for (BluetoothGatt gatt : connectionMap.values()) gatt.disconnect();
        }
    }

    public static void clear_connectionMap() {
        synchronized (connectionMap) {
            // After this, every write logs "No connection" until createNewConnection runs again
            // for that address.
            for (BluetoothGatt gatt : connectionMap.values()) gatt.close();
            connectionMap.clear();
            pendingWrites.clear();
        }
    }

    public static void close() {
        clear_connectionMap();
    }

    public static void setChannel(String address, int channel, int speed) {
        // setChannel(a, 2, 60) sends the text CH|2|60.
        write(address, "CH|" + channel + "|" + speed);
    }

    public static void startReadUID(String address) {
        write(address, "UID");
    }

    public static void startReadData(String address) {
        write(address, "DATA");
    }

    public static void stopReader(String address) {
        write(address, "STOP");
    }

    public static void setLED(String address, String mode, int r, int g, int b, int rstep, int gstep, int bstep) {
        // setLED(a, "pulse", 1, 2, 3, 4, 5, 6) sends LED|pulse|1|2|3|4|5|6, with the mode text as
        // given.
        write(address, "LED|" + mode + "|" + r + "|" + g + "|" + b + "|" + rstep + "|" + gstep + "|" + bstep);
    }

    public static void getBattery(String address) {
        write(address, "BAT");
    }

    /** Queues the command; it is written at once when no other write to that reader is in flight. */
    private static void write(String address, String command) {
        synchronized (connectionMap) {
            LinkedList<byte[]> queue = pendingWrites.get(address);
            if (queue == null) {
                Log.e(TAG, "No connection to " + address + " for " + command);
                return;
            }
            queue.add(command.getBytes(StandardCharsets.UTF_8));
            // A size of 1 means nothing was in flight, so the command is written now; otherwise
            // onCharacteristicWrite reaches it after those ahead of it.
            if (queue.size() == 1) writeHead(address);
        }
    }

    private static void writeHead(String address) {
        // Callers hold connectionMap's lock. The head is written but not removed;
        // onCharacteristicWrite removes it when the write completes.
        BluetoothGatt gatt = connectionMap.get(address);
        LinkedList<byte[]> queue = pendingWrites.get(address);
        BluetoothGattService service = gatt == null ? null : gatt.getService(READER_SERVICE);
        if (queue == null || queue.isEmpty()) return;
        // Before discovery the command stays queued; onDescriptorWrite calls writeHead again once
        // notifications are set up.
        if (service == null) {
            Log.w(TAG, "Reader service not discovered yet on " + address);
            return;
        }
        BluetoothGattCharacteristic command = service.getCharacteristic(COMMAND_CHARACTERISTIC);
        command.setValue(queue.peek());
        // When a write can't start, no callback follows, so the head is dropped here and the next
        // one tried, until one starts or the queue is empty.
        if (!gatt.writeCharacteristic(command)) {
            Log.e(TAG, "Write failed on " + address);
            queue.poll();
            writeHead(address);
        }
    }

    private void broadcast(String action, BluetoothGatt gatt, String extra, Object value) {
        Intent intent = new Intent(action);
        BluetoothDevice device = gatt.getDevice();
        intent.putExtra(EXTRA_NAME, device.getName());
        intent.putExtra(EXTRA_ADDRESS, device.getAddress());
        // A Float goes in as a float extra and anything else as a String; with a null extra name,
        // as for NFC sleep, only the name and address are sent.
        if (value instanceof Float) intent.putExtra(extra, (Float) value);
        else if (extra != null) intent.putExtra(extra, (String) value);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server " + address);
                synchronized (connectionMap) {
                    connectionMap.put(address, gatt);
                }
                broadcast(ACTION_GATT_CONNECTED, gatt, EXTRA_DATA, address);
                // Discovery has to finish before writeHead can find the reader service, so
                // commands queued until then wait.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server " + address);
                // The gatt and its queue stay in the maps; only clear_connectionMap removes them.
                broadcast(ACTION_GATT_DISCONNECTED, gatt, EXTRA_DATA, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(READER_SERVICE);
            // Without the reader service nothing is written: notifications stay off and queued
            // commands stay in the queue.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.e(TAG, "No reader service on " + gatt.getDevice().getAddress());
                return;
            }
            BluetoothGattCharacteristic frames = service.getCharacteristic(FRAME_CHARACTERISTIC);
            gatt.setCharacteristicNotification(frames, true);
            BluetoothGattDescriptor config = frames.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A descriptor write that starts ends in the real onDescriptorWrite callback. If
                // it fails, or there is no CLIENT_CONFIG descriptor, the callback is called
                // directly so the reader still gets VER and its queued commands.
                if (gatt.writeDescriptor(config)) return;
            }
            onDescriptorWrite(gatt, config, BluetoothGatt.GATT_SUCCESS);
        }

        /** Notifications are on: ask for the version first, then send what was queued meanwhile. */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String address = gatt.getDevice().getAddress();
            synchronized (connectionMap) {
                LinkedList<byte[]> queue = pendingWrites.get(address);
                // Null once clear_connectionMap has run.
                if (queue == null) return;
                // VER goes ahead of anything queued before discovery, so it is the first command
                // written; connectAndQueryDevice in the test expects VER,CH|1|…,DATA,BAT.
                queue.addFirst("VER".getBytes(StandardCharsets.UTF_8));
                writeHead(address);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            synchronized (connectionMap) {
                LinkedList<byte[]> queue = pendingWrites.get(address);
                if (queue == null) return;
                // The finished write is the head. It is dropped whatever the status, so a failed
                // write is not retried.
                queue.poll();
                writeHead(address);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String frame = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            Log.i(TAG, "Frame from " + gatt.getDevice().getAddress() + ": " + frame);
            // Limit -1 keeps empty fields: "V|" gives version "" and "B|87" gives battery 87.0.
            String[] fields = frame.split("\\|", -1);
            switch (fields[0]) {
                case "V":
                    broadcast(ACTION_BLE_VERSION, gatt, EXTRA_BLE_VERSION, fields.length > 1 ? fields[1] : "");
                    break;
                case "B":
                    broadcast(ACTION_BATTERY, gatt, EXTRA_BATTERY, Float.parseFloat(fields[1]));
                    break;
                case "L":
                    broadcast(ACTION_LOW_BATTERY, gatt, EXTRA_BATTERY, Float.parseFloat(fields[1]));
                    break;
                case "N":
                    broadcast(ACTION_NFC_DISCONNECT, gatt, null, null);
                    break;
                default:
                    // Tag frames such as "1|01|1" go out whole in EXTRA_DATA for the receiver to
                    // parse.
                    broadcast(ACTION_DATA_AVAILABLE, gatt, EXTRA_DATA, frame);
            }
        }
    };
}
