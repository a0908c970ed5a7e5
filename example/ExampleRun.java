// The start: does Unity's part on Robolectric. It reads Unity's calls from the file named by the
// system property "calls", one per line, and prints each call's result and every message sent to
// Unity. A line is a public BTUnityActivity method and its arguments separated by spaces ("" is an
// empty string, $SERVER the toy server's URL), or one of:
//   wait <seconds> | server toy <code> | user agrees|refuses | nfc off | bluetooth off
//   nfc tap <uid hex> <security code> <uri>
//   qr show <text> | qr press <button text> | headset in|out | audio tag <id>
//   reader advertise | reader <address> add <name> | reader <address> silent
//   reader <address> tag in|out <uid> | reader <address> tag in <uid> <mime> <security code> <uri>
//   reader <address> lowbattery <level> | reader <address> sleep | reader <address> commands
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import android.bluetooth.BluetoothAdapter;
import android.nfc.NfcAdapter;

import co.lanvolor.uberplugin.platform.Utils;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BleReader;
import standin.QrCamera;
import standin.ToyServer;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ToyServer server = new ToyServer();
        UnityHost host = new UnityHost();
        Map<String, BleReader> readers = new HashMap<String, BleReader>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim().replace("$SERVER", server.url());
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+");
            String rest = w.length > 2 ? line.substring(line.indexOf(w[2], w[0].length() + w[1].length() + 1)) : "";
            switch (w[0]) {
                case "wait": host.waitFor((long) (Float.parseFloat(w[1]) * 1000)); break;
                case "server": server.addToy(w[2]); break;
                case "user": host.userAgrees = w[1].equals("agrees"); break;
                case "nfc":
                    if (w[1].equals("off")) shadowOf(NfcAdapter.getDefaultAdapter(host.activity)).setEnabled(false);
                    else host.tapNfcTag(Utils.hexStringToByteArray(w[2]), w[3], w[4]);
                    break;
                case "bluetooth": shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); break;
                case "qr":
                    if (w[1].equals("show")) QrCamera.show(rest);
                    else host.pressScannerButton(rest);
                    break;
                case "reader":
                    if (w[1].equals("advertise")) {
                        readers.values().forEach(BleReader::advertise);
                        break;
                    }
                    BleReader reader = readers.get(w[1]);
                    if (w[2].equals("add")) readers.put(w[1], new BleReader(w[1], rest.substring(4)));
                    else if (w[2].equals("silent")) reader.silent = true;
                    else if (w[2].equals("tag") && w[3].equals("out")) reader.tagOut(w[4]);
                    else if (w[2].equals("tag") && w.length > 5) reader.tagIn(w[4], w[5], w[6], w[7]);
                    else if (w[2].equals("tag")) reader.tagIn(w[4]);
                    else if (w[2].equals("lowbattery")) reader.lowBattery(Integer.parseInt(w[3]));
                    else if (w[2].equals("sleep")) reader.nfcSleep();
                    else System.out.println("= " + reader.commands);
                    break;
                case "headset": host.headset(w[1].equals("in")); break;
                case "audio": host.hearAudioTag(w[2]); break;
                default:
                    String[] args = Arrays.copyOfRange(w, 1, w.length);
                    for (int i = 0; i < args.length; i++) if (args[i].equals("\"\"")) args[i] = "";
                    System.out.println("= " + host.call(w[0], args));
            }
            host.waitFor(50);
            for (String msg : host.newMessages()) System.out.println("Unity: " + msg);
        }
        server.stop();
    }
}
