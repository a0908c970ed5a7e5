/*
 * Coordinates Bluetooth LE discovery, connection and per-device state for one client EventHandler,
 * all held in static fields. init must run first: it stores the client and context, gets the
 * adapter and binds BluetoothLeService, whose instance only arrives later in onServiceConnected.
 * buildPossibleConnectionList scans on a worker thread into lastScanDeviceMap and reports the
 * result as JSON. connect takes a candidate from that map, asks the service to connect, and polls
 * until alertConnected and alertVersionData have set the candidate's connected and ready flags,
 * then moves it into connectedDevices. Device objects forward read and LED commands to Read and
 * BluetoothLeService and relay tag, battery and NFC events to the client.
 */
package co.lanvolor.uberplugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {
    /**
     * Log tag shared by the manager and its Device objects.
     */
    private final static String TAG = "BitToys_" + DeviceManager.class.getSimpleName();
    /**
     * True from the start of buildPossibleConnectionList until its worker stops the scan. While
     * true, a second scan and disconnectAll are refused, and the alert methods look up scanned
     * candidates.
     */
    private static boolean isDiscovering = false;
    /**
     * Assigned only in onServiceConnected and cleared in onServiceDisconnected, so it stays null
     * after init until the bind completes.
     */
    private static BluetoothLeService bluetoothLeService;
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Receiver of every client callback, set by init; outputDebugMessage and the Device alerts
     * need it to be set.
     */
    private static EventHandler clientSubscriber;
    private static Context appContext;
    /**
     * The one candidate a connect worker is waiting on. While non-null, further connect calls are
     * refused and connect events for its address go to this object. The worker resets it when it
     * finishes.
     */
    private static Device currentlyTryingToConnect = null;

    /**
     * Devices whose connect attempt succeeded; alertDisconnected removes single entries and
     * disconnectAll empties it.
     */
    private static List<Device> connectedDevices = new ArrayList<Device>();
    /**
     * Keyed by device address. It is cleared at each scan start, filled by leScanCallback, and
     * loses an entry once that device connects. connect() accepts only addresses present here.
     */
    private static Map<String, Device> lastScanDeviceMap = new HashMap<String, Device>();
    private static ServiceConnection serviceConnection;
    /**
     * The running scan worker; cancelScanConnect interrupts it and the worker sets it back to null
     * when it ends.
     */
    static Thread scanConnectThread = null;
    static Handler handler;

    /**
     * One scanned or connected peripheral. The same object moves from lastScanDeviceMap to
     * connectedDevices on a successful connect, so flags set on the candidate carry over.
     */
    public static class Device {
        public int rssi;
        public BluetoothDevice btDevice;
        public boolean connected;
        /**
         * Placeholder reading kept until alertBattery stores a real one; at this value
         * getIdleColor picks its second color.
         */
        float battery = 253.0f;
        String version = "";
        boolean tagIsIn;
        int LEDcolor = 0;
        boolean LEDpower = false;
        boolean LEDdirty = false;
        int pulseDir = 1;
        public long LEDlastCommandAt = -1;
        /**
         * Set by alertVersionData; connect succeeds only once this and connected are both true.
         */
        boolean ready = false;

        public Device() {
        }

        /**
         * Builds {address, rssi, name, battery}; the same shape is used for each device in the
         * scan result, and btDevice must already be set.
         */
        public JSONObject asJson() throws JSONException {
            JSONObject newJsonOb = new JSONObject();
            newJsonOb.put("address", this.btDevice.getAddress());
            newJsonOb.put("rssi", this.rssi);
            newJsonOb.put("name", this.btDevice.getName());
            newJsonOb.put("battery", this.battery);
            return newJsonOb;
        }

        public void setConnected(boolean c) {
            Log.i(TAG, "setConnected = " + c);
            this.connected = c;

        }

        public void setReady(boolean r) {
            Log.i(TAG, "Set ready = " + r);
            this.ready = r;
        }

        public void setVersion(String v) {
            this.version = v;
        }


        /**
         * Goes through Read.startRead with fullRead false, which sets the channel and then starts
         * a UID-only read.
         */
        public void startPartialRead(int channel) {
            Read.startRead(this.btDevice.getAddress(), channel, false);

        }

        /**
         * Same as startPartialRead, but Read.startRead then calls startReadData instead of
         * startReadUID.
         */
        public void startFullRead(int channel) {
            Read.startRead(this.btDevice.getAddress(), channel, true);

        }

        public void stopRead(int channel) {
            Read.stopRead(this.btDevice.getAddress(), channel);
        }

        /**
         * Changes the speed stored in Read, which is shared by every device and applied on the
         * next setChannel call.
         */
        public void setReadSpeed(int speed) {
            Read.setReadSpeed(speed);
        }

        public void alertNFCSleep() {
            Log.i(TAG, "Device " + this.btDevice.getAddress() + " NFC sleeping");
            clientSubscriber.ble_onEnterNfcSleepMode(this.btDevice.getAddress());
        }


        /**
         * The client callback takes the arguments in its own order: uriString before mimeType, and
         * securityCode last.
         */
        public void alertDataReceived(String uid, String mimeType, String securityCode, String uriString, String SAK, String ATQA, boolean locked) {
            clientSubscriber.ble_onReadTag(this.btDevice.getAddress(), uid, uriString, mimeType, SAK, ATQA, securityCode);
        }

        public int getLEDColor() {
            return LEDcolor;
        }

        public boolean getLEDpower() {
            return LEDpower;
        }

        /**
         * Sends the command straight to the service, keyed by this device's address.
         */
        public void setLED(String mode, int red, int green, int blue, int rstep, int gstep, int bstep) {
            Log.i(TAG, "Device::SetLED(" + mode + "," + red + "," + green + "," + blue + "," + rstep + "," + gstep + "," + bstep + ")");

            BluetoothLeService.setLED(this.btDevice.getAddress(), mode, red, green, blue, rstep, gstep, bstep);

        }

        /**
         * Reports only changes of state: a repeat of the current state returns early. For the
         * sequence in, in, out, the client sees one appear and one gone. After a tag leaves, a
         * full read on channel 1 is started again.
         */
        public void alertTag(String uid, boolean in) {
            if (in == this.tagIsIn) return;
            this.tagIsIn = in;
            Log.i(TAG, "Device " + this.btDevice.getAddress() + " - " + (in ? "IN" : "OUT"));
            if (in) {
                clientSubscriber.ble_onTagAppear(this.btDevice.getAddress(), uid);
            } else {
                clientSubscriber.ble_onTagGone(this.btDevice.getAddress(), uid);
                getIdleColor();
                startFullRead(1);
            }
        }

        /**
         * The reading is always stored; the client hears about it only when alert is true.
         */
        public void alertBattery(float b, boolean alert) {
            Log.i(TAG, "Battery at " + b);
            outputDebugMessage("Battery at " + b);
            this.battery = b;
            if (alert)
                clientSubscriber.ble_onDeviceBatteryLow(this.btDevice.getAddress(), this.battery);

        }

        /**
         * Example: the starting battery value of 253 gives rgb(100,100,0), while a reading of 200
         * gives rgb(100,50,0).
         */
        int getIdleColor() {
            if (this.battery < 240.0f)
                return Color.rgb(100, 50, 0);
            else
                return Color.rgb(100, 100, 0);
        }

    }


    /**
     * The interrupt breaks the scan worker out of its wait. The worker then stops the scan and
     * returns without calling ble_onFoundDevices. Nothing happens when no scan is running.
     */
    public static void cancelScanConnect() {
        if (scanConnectThread != null) {
            scanConnectThread.interrupt();
        }

    }

    /**
     * Needs init to have set clientSubscriber.
     */
    public static void outputDebugMessage(String msg) {
        clientSubscriber.ble_onDebugMessage(msg);

    }


    /**
     * Drops devices with no name or with a name lacking the expected prefix, and keeps only the
     * first sighting of each address per scan, so rssi is the strength of that first
     * advertisement.
     */
    private static BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String addy = device.getAddress();
                    String devName = device.getName();
                    if (devName == null ||
                            devName.startsWith("Bit Toys") == false) return;

                    outputDebugMessage("Saw device: " + devName);
                    if (lastScanDeviceMap.containsKey(device.getAddress()) == false) {
                        Device newCandidate = new Device();
                        newCandidate.btDevice = device;
                        newCandidate.rssi = rssi;
                        lastScanDeviceMap.put(addy, newCandidate);

                        String msg = "Adding candidate device- " + devName + "@" + addy +
                                "   strength = " + Integer.toString(rssi) +
                                "    at time " + System.currentTimeMillis();
                        Log.i(TAG, msg);
                        outputDebugMessage(msg);
                    }

                }
            };


    /**
     * Refused while a scan runs. Otherwise a worker first tears down each connected device through
     * the service and empties the list. It then calls disconnect, clear_connectionMap and close,
     * with a pause of about 200 ms before each call.
     */
    public static void disconnectAll() {
        if (isDiscovering) {
            Log.i(TAG, "Cannot disconnect during discover");
            return;
        }
        Log.i(TAG, "disconnectAll()");
        Thread t = new Thread() {
            public void run() {
                Log.i(TAG, "call1");
                // Iterating a copy means removals from connectedDevices during the loop do not
                // disturb the iteration.
                for (Device d : new ArrayList<Device>(connectedDevices)) {
                    d.setConnected(false);  // manually set to false
                    outputDebugMessage("calling bluetoothLeService.destroyConnection");
                    bluetoothLeService.destroyConnection(d.btDevice.getAddress());
                }
                connectedDevices.clear();

                // Interrupts are swallowed, so every later teardown step still runs.
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                }
                Log.i(TAG, "call2");
                bluetoothLeService.disconnect();
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                }
                Log.i(TAG, "call3");
                BluetoothLeService.clear_connectionMap();
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                }
                Log.i(TAG, "call4");
                BluetoothLeService.close();
            }
        };
        t.start();

    }

    /**
     * Returns the live list, not a copy, so callers see later changes and can alter it.
     */
    public static List<Device> getAllConnectedDevices() {
        return connectedDevices;
    }

    /**
     * An index past the end logs an error and yields null; a negative index is not checked, and
     * get throws.
     */
    public static String getDeviceUID(int index) {
        if (index >= connectedDevices.size()) {
            Log.e(TAG, "getDeviceUID invalid index");
            return null;
        }

        return connectedDevices.get(index).btDevice.getAddress();
    }

    /**
     * The connected device's JSON as text. An address that is not connected logs an error and
     * yields null.
     */
    public static String getDeviceInfo(String address) {
        Device device = findDeviceByAddress(address);
        if (device == null) {
            Log.e(TAG, "getDeviceInfo unknown address " + address);
            return null;
        }
        try {
            return device.asJson().toString();
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceInfo " + e);
            return null;
        }
    }

    public static void shutdown() {

    }

    /**
     * Returns false when the platform lacks BLE or the bind request fails. True only means the
     * bind was accepted, because the service instance arrives asynchronously. The manager and
     * adapter are fetched only when still null, so repeated calls reuse them.
     */
    public static boolean init(Context context, EventHandler client) {
        shutdown();

        clientSubscriber = client;
        appContext = context;

        // check for BTLE capability
        if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.i(TAG, "Device has no bluetooth");
            return false;
        }

        Log.i(TAG, "Bluetooth support discovered");

        if (bluetoothManager == null)
            bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothAdapter == null) {
            assert (bluetoothManager != null);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (startupService() == false) {
            Log.e(TAG, "Service startup failed");
            return false;
        }


        return true;
    }

    /**
     * Creates a new ServiceConnection on each call and binds with BIND_AUTO_CREATE; the return
     * value is bindService's own result.
     */
    static boolean startupService() {
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, "OnServiceConnected");
                bluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
                // A failed initialize is only logged; the service reference is kept.
                if (!bluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bluetoothLeService = null;
            }
        };

        Intent gattServiceIntent = new Intent(appContext, BluetoothLeService.class);
        Log.i(TAG, "Binding service...");
        boolean bind = appContext.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bind == false) Log.e(TAG, "Bind service FAILED");
        return bind;
    }

    /**
     * Searches connected devices only, in a linear pass; scanned candidates are not found here.
     */
    public static Device findDeviceByAddress(String addy) {
        for (Device d : connectedDevices) {
            if (d.btDevice.getAddress().equals(addy)) return d;
        }
        return null;
    }

    /**
     * Returns the scanned candidate for the address, or null when the last scan did not see it.
     */
    private static Device findCandidateByAddress(String address) {

        if (lastScanDeviceMap.containsKey(address)) {
            return lastScanDeviceMap.get(address);
        }

        return null;

    }

    /**
     * Callbacks arrive on whatever thread raises them. ble_onFoundDevices comes from the scan
     * worker, and the connected and failed events come from the connect worker.
     */
    public static interface EventHandler {
        public void ble_onFoundDevices(String jsonDeviceList);
        public void ble_onDiscoverError(String msg);
        public void ble_onDebugMessage(String data);
        public void ble_onDeviceConnected(String devUID);
        public void ble_onDeviceConnectFailed(String devUID);
        public void ble_onDeviceConnectionLost(String devUID);
        public void ble_onDeviceBatteryLow(String devUID, float battery);
        public void ble_onTagAppear(String devUID, String idTag);
        public void ble_onTagGone(String devUID, String idTag);
        public void ble_onEnterNfcSleepMode(String devUID);
        public void ble_onReadTag(String uid, String tagUID, String url, String mimetype, String SAK, String ATQA, String securityCode);

    }


    /**
     * Clears earlier candidates, scans for sec seconds, and reports {"deviceList":[...]} through
     * ble_onFoundDevices. A non-empty replyImmediatelyIfAddressFound ends the scan as soon as that
     * address has been seen.
     */
    public static void buildPossibleConnectionList(final float sec, final String replyImmediatelyIfAddressFound) {

        if (isDiscovering) {
            clientSubscriber.ble_onDiscoverError("[BUSY] Discover already in progress");
            return;
        }

        // The flag is set before the adapter check, so that path must clear it again. The clear
        // that follows means connect only accepts devices from this scan.
        isDiscovering = true;

        // clear known available devices list
        lastScanDeviceMap.clear();


        Log.i(TAG, "Start scan at " + System.currentTimeMillis());

        if (bluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth Adapter is null");
            isDiscovering = false;
            clientSubscriber.ble_onDiscoverError("[BUSY] Bluetooth Adapter is null");
            return;
        }

        bluetoothAdapter.startLeScan(leScanCallback);
        // Example: sec = 2.5 gives timeoutMS = 2500.
        final long timeoutMS = (long) (sec * 1000f);

        scanConnectThread = new Thread() {
            public void run() {
                Log.i(TAG, "Entering scan thread...");
                long startTime = System.currentTimeMillis();
                while (true) {
                    long elapsedTime = System.currentTimeMillis() - startTime;

                    // Checked once per wait, so the scan can run about 250 ms past the timeout;
                    // 2500 ms ends after roughly ten waits.
                    if (elapsedTime > timeoutMS) break;

                    try {
                        // A timed wait on the thread's own monitor works as a 250 ms sleep that an
                        // interrupt can end early.
                        synchronized (this) {
                            wait(250); // millisec
                        }
                    } catch (InterruptedException ex) {
                        Log.d(TAG, "Interrupted!");
                        // Catching cleared the flag; set it again for the check after the loop.
                        interrupt();
                        break;
                    }


                    // A null or empty hint means the scan always runs for the full time.
                    if (replyImmediatelyIfAddressFound != null &&
                            replyImmediatelyIfAddressFound.isEmpty() == false) {
                        // if we found the device we were looking for, stop scanning
                        if (lastScanDeviceMap.containsKey(replyImmediatelyIfAddressFound) == true) {
                            Log.i(TAG, "Found hinted device address");
                            break;
                        }
                    }

                }
                Log.i(TAG, "Stop scan");
                // The scan is stopped before isDiscovering is cleared, so a new scan cannot start
                // while this one is still running.
                bluetoothAdapter.stopLeScan(leScanCallback);
                isDiscovering = false;
                // A cancelled scan reports nothing to the client.
                if (scanConnectThread.isInterrupted()) {
                    scanConnectThread = null;
                    return;
                }

                // return discovered devices to client
                JSONObject jsonOb = new JSONObject();
                JSONArray deviceList = new JSONArray();

                try {
                    // The array is added to the object before it is filled; the entries added
                    // later still appear, because the object holds the array itself.
                    jsonOb.put("deviceList", deviceList);

                    for (Device d : lastScanDeviceMap.values()) {
                        // device= { address, rssi, name, battery }
                        JSONObject deviceJson = d.asJson();
                        deviceList.put(deviceJson);
                    }

                } catch (JSONException e) {
                    // On a JSON error the list built so far is still sent.
                    e.printStackTrace();
                }
                // Called even when no device was found, with an empty deviceList.
                clientSubscriber.ble_onFoundDevices(jsonOb.toString());

                scanConnectThread = null;
            }
        };
        Log.i(TAG, "Preparing to start thread...");
        scanConnectThread.start();


    }

    /**
     * Returns false if the address is already connected, another connect is pending, or the last
     * scan did not see the address. True only means the worker started; the result arrives through
     * ble_onDeviceConnected or ble_onDeviceConnectFailed. timeout is in seconds.
     */
    public static boolean connect(final String address, final float timeout) {
        Device existingDevice = findDeviceByAddress(address);
        if (existingDevice != null) {
            Log.w(TAG, "Device already connected:" + address);
            return false;
        }

        if (currentlyTryingToConnect != null) {
            Log.w(TAG, "Currently trying to connect to " + currentlyTryingToConnect.btDevice.getAddress());
            return false;
        }

        // A running scan does not block the attempt; it is only logged.
        if (isDiscovering) Log.w(TAG, "Currently looking for devices");


        if (lastScanDeviceMap.containsKey(address) == false) {
            Log.w(TAG, "No record for this device exists. Try rescanning?");
            return false;
        }

        // The candidate object itself becomes the pending device, so alertConnected and
        // alertVersionData set the flags that the worker polls.
        currentlyTryingToConnect = lastScanDeviceMap.get(address);

        Thread t = new Thread() {
            public void run() {

                long startTime = System.currentTimeMillis();

                Log.i(TAG, "Attempting to connect to " + currentlyTryingToConnect.btDevice.getAddress());

                // With no service yet, no request is sent; the loop then simply waits out the
                // timeout and reports failure.
                if (bluetoothLeService == null) {
                    Log.e(TAG, "WHY IS BT SERVICE NULL???");
                } else {
                    Log.i(TAG, "Calling create connection");
                    outputDebugMessage("calling bluetoothLeService createConnection to " + currentlyTryingToConnect.btDevice.getAddress());
                    bluetoothLeService.createNewConnection(currentlyTryingToConnect.btDevice.getAddress());
                }


                while (true) {
                    // Both the connected flag from alertConnected and the ready flag from
                    // alertVersionData are needed.
                    if (currentlyTryingToConnect.connected && currentlyTryingToConnect.ready) break;

                    float elapsed = (System.currentTimeMillis() - startTime) / 1000.0f;

                    if (elapsed > timeout) break;
                    Log.i(TAG, "Elapsed = " + Float.toString(elapsed) +
                            " CD conn=" + currentlyTryingToConnect.connected);
                    // Interrupts are ignored, so only success or the timeout ends the loop.
                    try {
                        synchronized (this) {
                            wait(250); // millisec
                        }
                    } catch (InterruptedException ex) {
                        Log.d(TAG, "Interrupt attempted...ignoring");
                    }
                }

                if (currentlyTryingToConnect.connected && currentlyTryingToConnect.ready) {
                    Log.i(TAG, "CONNECTED to " + currentlyTryingToConnect.btDevice.getAddress());

                    // connection successful!
                    // add to to connected device list
                    connectedDevices.add(currentlyTryingToConnect);


                    // start reading tags
                    currentlyTryingToConnect.startFullRead(1);

                    // get battery charge from ble device
                    outputDebugMessage("calling BluetoothLeService.getBattery");
                    BluetoothLeService.getBattery(currentlyTryingToConnect.btDevice.getAddress());

                    lastScanDeviceMap.remove(currentlyTryingToConnect.btDevice.getAddress());

                    // Raise device connected message to the client
                    clientSubscriber.ble_onDeviceConnected(currentlyTryingToConnect.btDevice.getAddress());
                } else {
                    Log.e(TAG, "FAILED TO CONNECT to " + currentlyTryingToConnect.btDevice.getAddress());
                    // Tells apart a link that came up without the version message from one that
                    // never connected.
                    if (currentlyTryingToConnect.connected && !currentlyTryingToConnect.ready) {
                        outputDebugMessage("Failed to connect because didn't receive ready message");
                    }

                    // Raise failure message to the client
                    clientSubscriber.ble_onDeviceConnectFailed(currentlyTryingToConnect.btDevice.getAddress());
                }


                // Frees the pending slot so the next connect call is accepted.
                currentlyTryingToConnect = null;
            }
        };

        t.start();
        return true;
    }

    /**
     * Only sends a battery request for each connected device; nothing is returned here.
     */
    public static void pollAllBatteries() {
        Log.i(TAG, "Polling battery state");
        for (Device d : connectedDevices) {
            BluetoothLeService.getBattery(d.btDevice.getAddress());
        }
    }

    /**
     * The client is told of the loss even when the address is not in the list; in that case
     * findDeviceByAddress returns null and the contains check fails.
     */
    public static void alertDisconnected(String address) {
        Log.i(TAG, "alertDisconnected");
        Device theDevice = findDeviceByAddress(address);
        Log.i(TAG, "Devices in list before: " + connectedDevices.size());
        if (connectedDevices.contains(theDevice) == true) {
            connectedDevices.remove(theDevice);
            Log.i(TAG, "Removing device");
        } else {
            Log.i(TAG, "Can't remove from list! Doesn't exist");
        }

        // Raise disconnection message to client
        clientSubscriber.ble_onDeviceConnectionLost(address);

        Log.i(TAG, "Devices in list after: " + connectedDevices.size());
    }

    /**
     * Applied only during a scan or a pending connect. Outside those, the message is only logged
     * and no version is stored. A pending connect to the same address takes precedence over the
     * scanned candidate.
     */
    public static void alertVersionData(final String address, String version) {
        if (isDiscovering || currentlyTryingToConnect != null) {

            // if the device is trying to connect, we might have previously seen thru a scan
            Device theDevice = findCandidateByAddress(address);
            if (currentlyTryingToConnect != null) {
                // the address we tried to connect to takes precedence over the scanned list
                if (address.equals(currentlyTryingToConnect.btDevice.getAddress())) {
                    theDevice = currentlyTryingToConnect;
                }
            }

            if (theDevice == null) {
                Log.w(TAG, "Got connected event for unexpected device @ address " + address);
                return;
            }

            theDevice.setVersion(version);
            theDevice.setReady(true);



        } else {
            Log.i(TAG, "Got conneceted message for device " + address);
        }
    }

    /**
     * Uses the same lookup as alertConnected, but only logs; no device field changes.
     */
    public static void alertLEDNotice(final String address, final boolean state) {
        // also see alertConnected

        if (isDiscovering || currentlyTryingToConnect != null) {

            Device theDevice = findCandidateByAddress(address);
            if (currentlyTryingToConnect != null) {
                if (address.equals(currentlyTryingToConnect.btDevice.getAddress())) {
                    theDevice = currentlyTryingToConnect;
                }
            }
            if (theDevice == null) {
                Log.w(TAG, "Got LED event for unexpected device @ address " + address);
                return;
            }

        } else {
            Log.i(TAG, "Got LED message for device " + address);
        }
    }

    /**
     * Marks the device as connected. Because currentlyTryingToConnect is checked after the map
     * lookup, the pending device is still found even if a new scan has cleared lastScanDeviceMap
     * while connect is waiting.
     */
    public static void alertConnected(final String address) {
        Log.i(TAG, "alertConnected()");

        // cases:
        // (a) we are currently trying to connect
        // (b) we are looking for new devices
        // (c) neither- which means this is probably an already connected
        //     device.
        if (isDiscovering || currentlyTryingToConnect != null) {

            // if the device is trying to connect, we might have previously seen thru a scan
            Device theDevice = findCandidateByAddress(address);
            if (currentlyTryingToConnect != null) {
                // the address we tried to connect to takes precedence over the scanned list
                if (address.equals(currentlyTryingToConnect.btDevice.getAddress())) {
                    theDevice = currentlyTryingToConnect;
                }
            }

            if (theDevice == null) {
                Log.w(TAG, "Got connected event for unexpected device @ address " + address);
                return;
            }

            theDevice.setConnected(true);


        } else {
            Log.i(TAG, "Got conneceted message for device " + address);
        }
    }

}
