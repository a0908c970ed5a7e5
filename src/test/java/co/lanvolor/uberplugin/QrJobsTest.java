/*
 * Checks the QR scanner jobs: a qr_ call opens the scanner activity, QrCamera.show feeds it a
 * decoded code, and the plugin reports the raw text on onSawQR before running the toy job. The
 * config turns QR on, and the server knows toy QR1. The tests also cover the scanner's cancel
 * button, camera switch, orientation hint and idle timeout.
 */
package co.lanvolor.uberplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import standin.QrCamera;
import standin.ToyServer;
import standin.UnityHost;

/** The QR scanner jobs, through BTUnityActivity and the ScanActivity it opens. */
@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {
    ToyServer server;
    UnityHost host;

    @Before
    public void start() throws Exception {
        server = new ToyServer();
        server.addToy("QR1");
        host = new UnityHost();
        host.call("bittoys_Config", "{\"usesQR\":\"true\",\"authenticationKey\":\"k\"}");
        host.call("bittoys_Init", "user1", "app1", server.url());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void scanAndClaimSendsTheCodeAndClaimsIt() throws Exception {
        host.call("qr_ScanAndClaim", "Portrait");
        QrCamera.show("https://toys.example/t?QR1");
        // onSawQR gets the full scanned text, while the claim uses only the part after "?" as the
        // toy code, here QR1.
        assertEquals("https://toys.example/t?QR1", host.await("_callback_onSawQR"));
        assertTrue(host.await("_callback_onClaimToy_Succeeded").contains("\"toyCode\":\"QR1\""));
        // Once a scan has been handled, the host no longer holds a scanner activity.
        assertNull(host.scanner);
    }

    @Test
    public void scanAndGetLooksTheToyUp() throws Exception {
        host.call("qr_ScanAndGet", "Portrait");
        QrCamera.show("QR1");
        assertEquals("QR1", host.await("_callback_onSawQR"));
        assertTrue(host.await("_callback_onGetToy_Succeded").contains("\"bitToysId\":\"bt1\""));
    }

    @Test
    public void cancelButtonSendsAnEmptyCode() throws Exception {
        host.call("qr_ScanAndClaim", "Portrait");
        host.pressScannerButton("X");
        // Cancelling reports an empty code.
        assertEquals("", host.await("_callback_onSawQR"));
        host.waitFor(200);
        // After waiting, onSawQR is still the only message, so a cancel starts no claim.
        assertEquals(1, host.messages().size());
    }

    @Test
    public void cameraToggleReopensTheOtherCamera() throws Exception {
        host.call("qr_ScanAndGet", "Portrait");
        // The scanner opens camera 0 first, and the Camera Select button reopens it on camera 1.
        // Scanning still works after the switch.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        host.pressScannerButton("Camera Select");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        QrCamera.show("QR1");
        assertEquals("QR1", host.await("_callback_onSawQR"));
    }

    @Test
    public void orientationHintAppliesOnlyWithAutoRotateOff() throws Exception {
        host.call("qr_ScanAndGet", "LandscapeRight");
        // With auto-rotate off, the hint is mapped to an orientation: "LandscapeRight" gives
        // reverse landscape, and an unrecognised hint such as "Unknown" gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, host.scanner.getRequestedOrientation());
        host.pressScannerButton("X");
        host.call("qr_ScanAndGet", "Unknown");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.scanner.getRequestedOrientation());
        host.pressScannerButton("X");
        // With auto-rotate turned on, the hint is ignored and the orientation is left unspecified.
        Settings.System.putInt(host.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        host.call("qr_ScanAndGet", "Landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.scanner.getRequestedOrientation());
    }

    @Test
    public void idleScannerClosesAfterInactivity() throws Exception {
        host.call("qr_ScanAndGet", "Portrait");
        // After 4 idle minutes the scanner is still open, and after 6 it has closed with an empty
        // code, so the timeout lies between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        host.pump();
        assertTrue(host.scanner != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        host.pump();
        assertEquals("", host.await("_callback_onSawQR"));
    }
}
