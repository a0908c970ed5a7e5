// Stand-in for Unity's player and the phone around it, on Robolectric: it gives the app what a
// phone gives an installed app (permissions, the Bluetooth LE, NFC and camera features, a package
// signature, the bound BluetoothLeService), launches BTUnityActivity the way the player does,
// calls its public methods by name with text arguments, runs the main looper so background
// results and broadcasts arrive, answers the activities it asks for, and reads back the messages
// sent to Unity.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.lanvolor.uberplugin.bluetooth.BluetoothLeService;
import co.lanvolor.uberplugin.qr.ScanActivity;
import co.lanvolor.uberplugin.unity.BTUnityActivity;

import com.keyprotool.Co;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class UnityHost {
    public final ActivityController<BTUnityActivity> controller;
    public final BTUnityActivity activity;
    /** What the user answers on the Bluetooth and NFC settings screens the plugin opens. */
    public boolean userAgrees = true;
    /** The scanner screen while it is open, with the request it was started for. */
    public ScanActivity scanner;
    private ShadowActivity.IntentForResult scanRequest;
    private int messagesRead = 0;
    private final List<Integer> consumed = new ArrayList<Integer>();
    /** The Bluetooth adapter of every launch so far: the plugin keeps the first one it uses for the whole run. */
    public static final List<BluetoothAdapter> adapters = new ArrayList<BluetoothAdapter>();

    public UnityHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.NFC, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA,
                Manifest.permission.VIBRATE, Manifest.permission.INTERNET);
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("308201a4308201a0a003020102")};
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        adapters.add(BluetoothAdapter.getDefaultAdapter());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        QrCamera.addCameras();
        controller = Robolectric.buildActivity(BTUnityActivity.class).setup();
        activity = controller.get();
    }

    /** Calls the activity's public method of that name with the arguments converted to its parameter types. */
    public Object call(String name, String... args) throws Exception {
        for (Method m : BTUnityActivity.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                values[i] = types[i] == int.class ? (Object) Integer.parseInt(args[i])
                        : types[i] == float.class ? (Object) Float.parseFloat(args[i])
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
            }
            Object result = m.invoke(activity, values);
            pump();
            return result;
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    /** Runs the main looper and answers the activities the plugin started. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String action = started.intent.getAction();
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(userAgrees);
                activity.onActivityResult(started.requestCode, userAgrees ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            } else if (Settings.ACTION_NFC_SETTINGS.equals(action)) {
                // The NFC settings screen sets no result, so it always comes back cancelled.
                shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(userAgrees);
                activity.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
            } else if (ScanActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                scanRequest = started;
                scanner = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
                SurfaceView preview = find(scanner.getWindow().getDecorView(), SurfaceView.class);
                SurfaceHolder holder = preview.getHolder();
                for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                    cb.surfaceCreated(holder);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (scanner != null && scanner.isFinishing()) {
            ShadowActivity shadow = shadowOf(scanner);
            scanner = null;
            activity.onActivityResult(scanRequest.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps for a while (thirty seconds at most) so background work can finish. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Pumps until done holds, for thirty seconds at most; gives whether it holds. */
    public boolean waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pump();
            Thread.sleep(20);
        }
        return true;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every message sent to Unity so far, as "object.method(payload)". */
    public List<String> messages() {
        List<String> all = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) all.add(item.msg);
        return all;
    }

    /** The messages that arrived since the last call. */
    public List<String> newMessages() {
        List<String> all = messages();
        List<String> fresh = all.subList(messagesRead, all.size());
        messagesRead = all.size();
        return fresh;
    }

    /**
     * Pumps until a message to the given Unity method arrives that no earlier await returned, and
     * gives its payload; null after thirty seconds.
     */
    public String await(String method) throws InterruptedException {
        String[] payload = new String[1];
        waitUntil(() -> {
            List<String> all = messages();
            for (int i = 0; i < all.size(); i++) {
                int start = all.get(i).indexOf("." + method + "(");
                if (start >= 0 && !consumed.contains(i)) {
                    consumed.add(i);
                    payload[0] = all.get(i).substring(start + method.length() + 2, all.get(i).length() - 1);
                    return true;
                }
            }
            return false;
        });
        return payload[0];
    }

    /** Presses the scanner's button with that text ("X" or "Camera Select"). */
    public void pressScannerButton(String text) {
        for (View v : scanner.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) v.performClick();
        }
        pump();
    }

    /** Plugs the headset in or out. */
    public void headset(boolean in) {
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
        pump();
    }

    /** The audio-tag library hears a tag. */
    public void hearAudioTag(String id) {
        activity.sendBroadcast(new Intent(Co.ACTION_TAG_HEARD).putExtra(Co.EXTRA_ID, id));
        pump();
    }

    /** Holds an NFC tag to the phone while the plugin's foreground dispatch is on. */
    public void tapNfcTag(byte[] uid, String securityCode, String uri) {
        controller.newIntent(NfcTag.intent(NfcTag.create(uid, securityCode, uri)));
        pump();
    }
}
