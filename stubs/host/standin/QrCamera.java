// Stands in for the phone's camera showing a QR code, on Robolectric's camera shadow.
package standin;

import android.hardware.Camera;

import co.lanvolor.uberplugin.qr.camera.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

public final class QrCamera {

	private QrCamera() {
	}

	/**
	 * Registers a back camera (id 0) and a front camera (id 1); call before the scanner opens.
	 */
	public static void addCameras() {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/**
	 * Shows text as a QR code to the scanner's open camera: an NV21 frame of its preview size goes
	 * to the pending preview callback, if any.
	 */
	public static void show(String text) throws WriterException {
		Camera camera = CameraManager.get().getCamera();
		if (camera == null) {
			throw new IllegalStateException("the scanner has no camera open");
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		int side = Math.min(w, h) / 2;
		// The writer adds the quiet zone and centres the code in side x side.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, 0, w * h, (byte) 255);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(top + y) * w + left + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
