package co.lanvolor.uberplugin.qr.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import co.lanvolor.uberplugin.qr.camera.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * Main-thread side of the scanner: feeds preview frames to a decode thread and hands a decoded
 * code to the host.
 */
public final class CaptureActivityHandler extends Handler {
	private static final String TAG = "BitToys_" + CaptureActivityHandler.class.getSimpleName();

	/** To the decode thread: obj the frame bytes, arg1/arg2 its width/height. */
	public static final int DECODE = 1;
	/** To the main thread: obj a Pair of the Result and its Bitmap. */
	public static final int DECODE_SUCCEEDED = 2;
	/** To the main thread: no code in the frame, ask for the next. */
	public static final int DECODE_FAILED = 3;

	private final ICaptureHandle host;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("BitToys_decode");
	private final Handler decodeHandler;

	public CaptureActivityHandler(ICaptureHandle host, Vector<BarcodeFormat> formats, String characterSet) {
		super(Looper.getMainLooper());
		this.host = host;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats != null ? formats : EnumSet.of(BarcodeFormat.QR_CODE));
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DECODE) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		restartPreviewAndDecode();
	}

	private void restartPreviewAndDecode() {
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		host.drawViewfinder();
	}

	/**
	 * Runs on the decode thread.
	 */
	private void decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame.
		} finally {
			reader.reset();
		}
		if (result == null) {
			obtainMessage(DECODE_FAILED).sendToTarget();
			return;
		}
		Log.i(TAG, "decoded " + result.getBarcodeFormat());
		Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		obtainMessage(DECODE_SUCCEEDED, Pair.create(result, bitmap)).sendToTarget();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == DECODE_SUCCEEDED) {
			Pair<Result, Bitmap> decoded = (Pair<Result, Bitmap>) msg.obj;
			host.handleDecode(decoded.first, decoded.second);
		} else if (msg.what == DECODE_FAILED) {
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	/**
	 * Stops the preview, ends the decode thread and drops what it had posted back.
	 */
	public void quitSynchronously() {
		Log.i(TAG, "quitSynchronously()");
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
