package co.lanvolor.uberplugin.qr.decoding;
import android.os.Handler;
import com.google.zxing.BarcodeFormat;
import java.util.Vector;
public class CaptureActivityHandler extends Handler {
	public CaptureActivityHandler(ICaptureHandle h, Vector<BarcodeFormat> f, String c) {}
	public void quitSynchronously() {}
}
