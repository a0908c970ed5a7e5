/*
 * Listens for the BitToys Bluetooth LE broadcast intents and turns each one into a call on
 * DeviceManager, or on the DeviceManager.Device whose address matches the intent's address extra.
 * init must run first: it keeps the context, builds the single BroadcastReceiver and registers it
 * with the filter of seven actions. Connect, disconnect and version intents go straight to static
 * DeviceManager methods. Data, battery and NFC-disconnect intents first look up the device by
 * address and are dropped with an error log when none matches. Data payloads are parsed by
 * HelperClass, and its select code decides which device callback runs.
 */
package co.lanvolor.uberplugin.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.smc5220.lib.HelperClass;

// Our dynamic intent receiver.
public class Receiver {
    private static final String TAG = "BitToys_"
            + Receiver.class.getSimpleName();

    // Pointer to public context, passed to us on init()
    private static Context appContext;

    /**
     * Result codes compared against HelperClass.getSelect() in onReceive; only 0x03 and 0x04 reach
     * a device callback, and the other three are only logged.
     */
    public static final int getDeviceInfoResult = 0x00;
    public static final int setNfcReadTagDelayTimeResult = 0x01;
    public static final int setNfcReadModeResult  = 0x02;
    public static final int getNfcReadTagAllData  = 0x03;
    public static final int getNfcReadTagUIDData  = 0x04;


    // Start the receiver running
    public static boolean init(Context context) {
        Log.i(TAG, "init()");
        // The context must be stored before registerReceiver below, which is called on it.
        appContext = context;
        // The receiver object has to exist before registration, because registerReceiver reads the
        // static field; as shown the builder always returns true.
        if (!createGattUpdateReceiver( )) {
            return false;
        }
        appContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        return true;
    }

    // Create the intent filter
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Every action added here needs a matching branch in onReceive; an action with no branch
        // is still delivered but only logged.
        intentFilter.addAction("com.BitToys.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.BitToys.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.BitToys.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.BitToys.bluetooth.le.EXTRA_BATTERY");
        intentFilter.addAction("com.BitToys.bluetooth.le.EXTRA_BLE_VERSION");
        intentFilter.addAction("com.BitToys.bluetooth.le.LOW_BATTERY");
        intentFilter.addAction("com.BitToys.bluetooth.le.NFC_DISCONNECT");
        Log.i(TAG, "Added intent filters");

        return intentFilter;
    }

    // Our broadcast receiver
    private static BroadcastReceiver mGattUpdateReceiver;
    private static boolean createGattUpdateReceiver( ){
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.i(TAG, "GattUpdateReceiver: OnReceive: " + action );
                // Each intent is logged both to logcat and to DeviceManager's debug output before
                // any branch runs.
                DeviceManager.outputDebugMessage("GattUpdateReceiver: OnReceive: " + action );

                if ("com.BitToys.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // Connection changes pass the data extra through unchanged, with no device
                    // lookup here.
                    DeviceManager.alertConnected( intent.getStringExtra("com.BitToys.Ble.EXTRA_DATA") );
                } else if ("com.BitToys.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    DeviceManager.alertDisconnected( intent.getStringExtra("com.BitToys.Ble.EXTRA_DATA") );
                } else if ("com.BitToys.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    final String data = intent.getStringExtra("com.BitToys.Ble.EXTRA_DATA");
                    final String name = intent.getStringExtra("com.BitToys.Ble.EXTRA_NAME");
                    final String address = intent.getStringExtra("com.BitToys.Ble.EXTRA_ADDRESS");

                    // The payload is parsed before the device lookup, so parsing runs even when
                    // the address turns out to be unknown.
                    HelperClass hc = new HelperClass(data);
                    DeviceManager.Device device = DeviceManager.findDeviceByAddress( address );
                    // With no device for the address the whole payload is discarded, whatever its
                    // select code.
                    if (device == null) {
                        Log.e(TAG, "No device exists for address " + address);
                        return;
                    }

                    // Select values outside 0x00 to 0x04 match no case and are silently ignored.
                    switch (hc.getSelect()) {
                        case getDeviceInfoResult:
                            Log.i(TAG, "getDeviceInfoResult");
                            break;
                        case setNfcReadTagDelayTimeResult:
                            Log.i(TAG, "setNfcReadTagDelayTimeResult");
                            break;
                        case setNfcReadModeResult:
                            Log.i(TAG, "setNfcReadModeResult");
                            break;
                        case getNfcReadTagUIDData:
                            Log.i(TAG, "getNfcReadTagUIDData");
                            // The UID is upper-cased before reporting, so "04a1b2" is passed on as
                            // "04A1B2".
                            device.alertTag(hc.getUID().toUpperCase(), hc.getIsIn());
                            break;
                        case getNfcReadTagAllData:
                            Log.i(TAG, "getNfcReadTagAllData " + " InOut=" + hc.getIsIn() );
                            // Tag presence is reported first, then the tag contents only when
                            // getIsData is true.
                            device.alertTag(hc.getUID().toUpperCase(), hc.getIsIn());
                            if (hc.getIsData()) {
                                String SAK = "";
                                String ATQA = "";
                                // SAK and ATQA are sent as empty strings for any type other than
                                // "Ntag"; for "Ntag" the fixed strings "00" and "0044" are sent.
                                if ("Ntag".equals(hc.getType())) {
                                    SAK = "00";
                                    ATQA = "0044";
                                }
                                device.alertDataReceived(
                                        hc.getUID().toUpperCase(),
                                        hc.getTagMIME(),
                                        hc.getTagSecurityCode(),
                                        hc.getTagURI(),
                                        SAK,
                                        ATQA,
                                        hc.getLock());
                            } else {
                                Log.i(TAG, "getNfcReadTagAllData but not isData");
                            }

                            break;
                    }
                } else if ("com.BitToys.bluetooth.le.EXTRA_BATTERY".equals(action)) {
                    // A missing battery extra reads as 0.
                    float Battery = intent.getFloatExtra("com.BitToys.Ble.EXTRA_BATTERY", 0);
                    final String name = intent.getStringExtra("com.BitToys.Ble.EXTRA_NAME");
                    final String address = intent.getStringExtra("com.BitToys.Ble.EXTRA_ADDRESS");
                    DeviceManager.Device device = DeviceManager.findDeviceByAddress( address );
                    if (device == null) {
                        Log.e(TAG, "Got battery for unrecognized device @" + address);
                    } else {
                        // false marks an ordinary battery report; the LOW_BATTERY branch passes
                        // true instead.
                        device.alertBattery(Battery, false);
                    }
                } else if ("com.BitToys.bluetooth.le.EXTRA_BLE_VERSION".equals(action)) {
                    String Version = intent.getStringExtra("com.BitToys.Ble.EXTRA_BLE_VERSION");
                    final String name = intent.getStringExtra("com.BitToys.Ble.EXTRA_NAME");
                    final String address = intent.getStringExtra("com.BitToys.Ble.EXTRA_ADDRESS");
                    // The version goes to DeviceManager by address with no local lookup, so
                    // unknown addresses are not filtered here.
                    DeviceManager.alertVersionData(address, Version);
                } else if ("com.BitToys.bluetooth.le.LOW_BATTERY".equals(action)) {
                    float Battery = intent.getFloatExtra("com.BitToys.Ble.EXTRA_BATTERY", 0);
                    final String name = intent.getStringExtra("com.BitToys.Ble.EXTRA_NAME");
                    final String address = intent.getStringExtra("com.BitToys.Ble.EXTRA_ADDRESS");
                    DeviceManager.Device device = DeviceManager.findDeviceByAddress( address );
                    if (device == null) {
                        Log.e(TAG, "Got low battery for unrecognized device @" + address);
                    } else {
                        device.alertBattery(Battery, true);
                    }

                } else if ("com.BitToys.bluetooth.le.NFC_DISCONNECT".equals(action)) {
                    final String name = intent.getStringExtra("com.BitToys.Ble.EXTRA_NAME");
                    final String address = intent.getStringExtra("com.BitToys.Ble.EXTRA_ADDRESS");
                    DeviceManager.Device device = DeviceManager.findDeviceByAddress( address );
                    if (device == null) {
                        Log.e(TAG, "Got low battery for unrecognized device @" + address);
                    } else {
                        // The same address lookup as the battery branches; a known device is told
                        // its NFC side has gone to sleep.
                        device.alertNFCSleep();
                    }
                }
            }
        };
        return true;
    }


}
