package co.lanvolor.uberplugin.qr.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the android.hardware.Camera of the scanner: opens it on a preview surface and hands
 * single preview frames to a Handler.
 */
public final class CameraManager {
	private static final String TAG = "BitToys_" + CameraManager.class.getSimpleName();

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private boolean previewing;

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Always makes a fresh manager; the context should be the application's.
	 */
	public static void init(Context context) {
		cameraManager = new CameraManager(context);
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * The open camera, or null.
	 */
	public Camera getCamera() {
		return camera;
	}

	/**
	 * Opens the camera facing the asked way on the holder and starts the preview; rotation is the
	 * display's Surface.ROTATION_* value.
	 */
	public void openDriver(SurfaceHolder holder, boolean frontCam, int rotation) throws IOException {
		closeDriver();
		int facing = frontCam ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int id = -1;
		for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				id = i;
			}
		}
		if (id < 0) {
			throw new IOException("no camera facing " + (frontCam ? "front" : "back"));
		}
		Log.i(TAG, "open camera " + id);
		try {
			camera = Camera.open(id);
		} catch (RuntimeException e) {
			throw new IOException("camera " + id + " can't open", e);
		}
		if (camera == null) {
			throw new IOException("camera " + id + " can't open");
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			closeDriver();
			throw e;
		}
		// Surface.ROTATION_0..270 are 0..3; front cameras are mirrored.
		int degrees = rotation * 90;
		int orientation = frontCam ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
		camera.setDisplayOrientation(orientation);
		camera.startPreview();
		previewing = true;
	}

	/**
	 * Stops the preview and releases the camera; does nothing when none is open.
	 */
	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
			Log.i(TAG, "camera released");
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Asks for one preview frame; it reaches handler as a message "what" with obj the frame bytes
	 * and arg1/arg2 the preview width/height.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					Camera.Size size = cam.getParameters().getPreviewSize();
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}
}
