/*
 * Runs the plugin's Bluetooth reader calls end to end under Robolectric. A UnityHost makes the
 * calls and records messages sent back, a ToyServer answers the plugin, and BleReader objects
 * advertise, send frames and record the commands they receive. Each test gets a fresh server, host
 * and reader, configured for a Bluetooth reader and initialised against the server. stop() ends
 * scans and connections before the next test. Most tests connect through scan and connect, then
 * act on the reader and await or collect the callbacks.
 */
package co.lanvolor.uberplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.BleReader;
import standin.ToyServer;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * UNSEEN never advertises, so the plugin can't know it.
     */
    static final String ADDR = "0C:61:CF:00:00:01", OTHER = "0C:61:CF:00:00:02", UNSEEN = "0C:61:CF:00:00:09";
    ToyServer server;
    UnityHost host;
    BleReader reader;

    @Before
    public void start() throws Exception {
        server = new ToyServer();
        host = new UnityHost();
        reader = new BleReader(ADDR, "Bit Toys 01");
        // The config must come before bittoys_Init; it turns on the Bluetooth reader path.
        host.call("bittoys_Config", "{\"usesBluetoothReader\":\"true\",\"authenticationKey\":\"k\"}");
        host.call("bittoys_Init", "user1", "app1", server.url());
    }

    /** Leaves no scan, connection or teardown running for the next test. */
    @After
    public void stop() throws Exception {
        host.call("ble_CancelScanConnect");
        host.waitFor(100);
        host.call("ble_DisconnectAll");
        // Waits until the DeviceManager log shows "call4" after ble_DisconnectAll, then a little
        // longer, so teardown is done before the server stops.
        host.waitUntil(() -> ShadowLog.getLogsForTag("BitToys_DeviceManager").stream().anyMatch(l -> l.msg.equals("call4")));
        host.waitFor(50);
        server.stop();
    }

    /** Scans for half a second while the readers advertise; gives the found list. */
    String scan(BleReader... readers) throws Exception {
        // Half-second scan with an empty second argument. The readers advertise after the call so
        // the scan is running when they do.
        host.call("ble_FindAvailableDevices", "0.5", "");
        for (BleReader r : readers) r.advertise();
        return host.await("_callback_ble_onFoundDevices");
    }

    void connect() throws Exception {
        scan(reader);
        // The call only accepts the request; the connection is confirmed by the callback carrying
        // the address, with "2" as the time allowed.
        assertEquals(true, host.call("ble_Connect", ADDR, "2"));
        assertEquals(ADDR, host.await("_callback_ble_onDeviceConnected"));
    }

    /** Messages sent so far to Unity methods whose names contain part. */
    List<String> sent(String part) {
        List<String> found = new ArrayList<String>();
        // Keeps what follows the first dot; a message without a dot is kept whole.
        for (String m : host.messages()) if (m.contains(part)) found.add(m.substring(m.indexOf('.') + 1));
        return found;
    }

    @Test
    public void enableBluetooth() throws Exception {
        assertEquals(true, host.call("ble_IsBluetoothSupported"));
        assertEquals(true, host.call("ble_IsBluetoothEnabled"));
        host.call("ble_RequestEnableBluetooth");
        assertEquals("true", host.await("_callback_ble_onEnableBluetoothResult"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.userAgrees = false;
        // With the adapter off and the user refusing, the request reports "false".
        host.call("ble_RequestEnableBluetooth");
        assertEquals("false", host.await("_callback_ble_onEnableBluetoothResult"));
        assertEquals(false, host.call("ble_IsBluetoothEnabled"));
    }

    @Test
    public void findAvailableDevices() throws Exception {
        host.call("ble_FindAvailableDevices", "0.5", "");
        host.call("ble_FindAvailableDevices", "0.5", "");
        // A second scan while one runs is refused with a BUSY error.
        assertTrue(host.await("_callback_ble_onDiscoverError").startsWith("[BUSY]"));
        reader.advertise();
        reader.rssi = -80;
        reader.advertise();
        new BleReader(OTHER, "Speaker").advertise();
        // Repeat advertisements give one entry, still at rssi −50 rather than the later −80, and
        // the "Speaker" device is left out.
        assertEquals("{\"deviceList\":[{\"address\":\"" + ADDR + "\",\"rssi\":-50,\"name\":\"Bit Toys 01\",\"battery\":253}]}",
                host.await("_callback_ble_onFoundDevices"));
    }

    @Test
    public void cancelScanConnect() throws Exception {
        host.call("ble_FindAvailableDevices", "0.5", "");
        reader.advertise();
        host.call("ble_CancelScanConnect");
        // A second is well past the half-second scan, so any found-devices message would have
        // arrived; a new scan still works afterwards.
        host.waitFor(1000);
        assertEquals(0, sent("_onFoundDevices").size());
        assertTrue(scan(reader).contains(ADDR));
    }

    @Test
    public void connectAndQueryDevice() throws Exception {
        connect();
        // VER comes first because the service puts it ahead of the queued commands.
        assertTrue(String.join(",", reader.commands), String.join(",", reader.commands).matches("VER,CH\\|1\\|\\d+,DATA,BAT"));
        assertEquals(1, host.call("ble_GetNumConnectedDevices"));
        assertEquals(ADDR, host.call("ble_GetDeviceUID", "0"));
        assertEquals("{\"address\":\"" + ADDR + "\",\"rssi\":-50,\"name\":\"Bit Toys 01\",\"battery\":250}",
                host.call("ble_GetDeviceInfo", ADDR));
        assertNull(host.call("ble_GetDeviceInfo", OTHER));
    }

    @Test
    public void connectToSilentReaderFails() throws Exception {
        reader.silent = true;
        scan(reader);
        // The call is accepted, but a reader that never answers yields a connect-failed callback
        // after 0.5 s and no connected device.
        assertEquals(true, host.call("ble_Connect", ADDR, "0.5"));
        assertEquals(ADDR, host.await("_callback_ble_onDeviceConnectFailed"));
        assertEquals(0, host.call("ble_GetNumConnectedDevices"));
    }

    @Test
    public void startAndStopRead() throws Exception {
        connect();
        reader.commands.clear();
        assertEquals(true, host.call("ble_StartRead", ADDR, "2", "60", "false"));
        assertEquals(true, host.call("ble_StopRead", ADDR, "2"));
        // With "false" as the last argument the read starts with UID after the channel command.
        assertEquals(Arrays.asList("CH|2|60", "UID", "STOP"), reader.commands);
    }

    @Test
    public void tagsAppearGoAndAreRead() throws Exception {
        connect();
        reader.tagIn("04a1b2");
        // The uid goes in lower case and is reported in upper case.
        assertEquals("{\"address\":\"" + ADDR + "\",\"uid\":\"04A1B2\"}", host.await("_callback_ble_onTagAppear"));
        reader.tagOut("04a1b2");
        assertEquals("{\"address\":\"" + ADDR + "\",\"uid\":\"04A1B2\"}", host.await("_callback_ble_onTagGone"));
        // After a tag leaves, the last command sent to the reader is DATA.
        assertEquals("DATA", reader.commands.get(reader.commands.size() - 1));
        reader.tagIn("04a1b2", "application/vnd.bittoys", "SEC1", "https://bittoys.co/t/1");
        assertEquals("{\"address\":\"" + ADDR + "\",\"uid\":\"04A1B2\",\"uri\":\"https://bittoys.co/t/1\",\"mimeType\":"
                + "\"application/vnd.bittoys\",\"SAK\":\"00\",\"ATQA\":\"0044\",\"securityCode\":\"SEC1\"}",
                host.await("_callback_ble_onReadTag"));
    }

    @Test
    public void setLed() throws Exception {
        connect();
        assertEquals(true, host.call("ble_SetLED", ADDR, "pulse", "1", "2", "3", "4", "5", "6"));
        assertEquals("LED|pulse|1|2|3|4|5|6", reader.commands.get(reader.commands.size() - 1));
    }

    @Test
    public void lowBatteryAndNfcSleep() throws Exception {
        connect();
        reader.lowBattery(200);
        // The level arrives as a float, hence 200.0, and GetDeviceInfo then reports it.
        assertEquals(ADDR + "#200.0", host.await("_callback_ble_onDevicecBatteryLow"));
        assertTrue(((String) host.call("ble_GetDeviceInfo", ADDR)).contains("\"battery\":200"));
        reader.nfcSleep();
        assertEquals(ADDR, host.await("_callback_ble_onEnterNfcSleepMode"));
    }

    @Test
    public void disconnectAll() throws Exception {
        connect();
        host.call("ble_DisconnectAll");
        assertEquals(ADDR, host.await("_callback_ble_onDeviceLost"));
        assertEquals(0, host.call("ble_GetNumConnectedDevices"));
    }

    @Test
    public void connectRefusesUnseenBusyAndConnected() throws Exception {
        assertEquals(false, host.call("ble_Connect", UNSEEN, "2"));
        scan(reader, new BleReader(OTHER, "Bit Toys 02"));
        assertEquals(true, host.call("ble_Connect", ADDR, "2"));
        // Refused while another connection is under way; ADDR is refused again once it is
        // connected.
        assertEquals(false, host.call("ble_Connect", OTHER, "2"));
        assertEquals(ADDR, host.await("_callback_ble_onDeviceConnected"));
        assertEquals(false, host.call("ble_Connect", ADDR, "2"));
    }

    @Test
    public void onlyTagTransitionsOfTagFramesAreReported() throws Exception {
        connect();
        for (String frame : new String[] {"0|01|1", "1|01|1", "2|01|1"}) reader.send(frame);
        reader.tagOut("01");
        reader.tagIn("01");
        reader.tagIn("02");
        reader.tagOut("02");
        // Waits so that any extra tag message would have arrived before the list is checked.
        host.waitFor(200);
        // The raw frames and the tag events after them yield only two messages: 01 appearing and
        // 02 gone.
        assertEquals(Arrays.asList("_callback_ble_onTagAppear({\"address\":\"" + ADDR + "\",\"uid\":\"01\"})",
                "_callback_ble_onTagGone({\"address\":\"" + ADDR + "\",\"uid\":\"02\"})"), sent("_onTag"));
    }
}
