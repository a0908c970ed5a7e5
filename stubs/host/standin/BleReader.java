// Stand-in for the Bluetooth tag reader device, on Robolectric's Bluetooth shadows: it advertises
// its name to running LE scans (on every adapter a UnityHost launched with, since the plugin keeps
// its first adapter for the whole run), accepts GATT connections with the reader service (a
// command characteristic whose writes it records, answering VER and BAT, and a frame
// characteristic it notifies frames on) and sends tag, low-battery and NFC-sleep frames when told.
// A silent reader never answers VER, so connecting to it fails. Disconnecting needs nothing here:
// the shadow gatt itself reports STATE_DISCONNECTED to the app's callback.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import co.lanvolor.uberplugin.bluetooth.BluetoothLeService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleReader {
    public final String address;
    public final BluetoothDevice device;
    public int rssi = -50;
    public String version = "1.0";
    public int battery = 250;
    /** True: never answers VER. */
    public boolean silent;
    /** Every command written to the reader, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<String>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic frames;

    /** name should start with "Bit Toys" for the plugin to admit the reader. */
    public BleReader(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Shows the reader to the LE scans running on any adapter a host was launched with. */
    public void advertise() {
        for (BluetoothAdapter adapter : UnityHost.adapters) {
            for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) cb.onLeScan(device, rssi, new byte[0]);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.READER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BluetoothLeService.COMMAND_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.FRAME_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = newGatt;
        frames = notify;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String written = new String(c.getValue(), StandardCharsets.UTF_8);
                commands.add(written);
                if (written.equals("VER") && !silent) send("V|" + version);
                if (written.equals("BAT")) send("B|" + battery);
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // The link comes up after connectGatt returns, as on a phone: the app keeps the gatt first.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** Notifies one frame to the connected app. */
    public void send(String frame) {
        frames.setValue(frame.getBytes(StandardCharsets.UTF_8));
        app.onCharacteristicChanged(gatt, frames);
    }

    /** A tag comes in, reported by UID only. */
    public void tagIn(String uid) {
        send("4|" + uid + "|1");
    }

    /** A tag comes in, reported with its data (an Ntag). */
    public void tagIn(String uid, String mime, String securityCode, String uri) {
        send("3|" + uid + "|1|1|Ntag|" + mime + "|" + securityCode + "|" + uri + "|0");
    }

    public void tagOut(String uid) {
        send("4|" + uid + "|0");
    }

    public void lowBattery(int level) {
        send("L|" + level);
    }

    public void nfcSleep() {
        send("N");
    }
}
