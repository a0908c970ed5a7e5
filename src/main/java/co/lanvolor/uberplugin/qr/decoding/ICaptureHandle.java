/*
 * Declares what a scanning screen offers its decoding handler: viewfinder access and redraw,
 * decode delivery, the activity's result, finish and start calls, and its current Handler.
 */
package co.lanvolor.uberplugin.qr.decoding;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import co.lanvolor.uberplugin.qr.view.ViewfinderView;

import com.google.zxing.Result;

public interface ICaptureHandle {

	ViewfinderView getViewfinderView();
	void drawViewfinder();
	void startActivity(Intent resultIntent);
	void finish();
	void setResult(int resultCode, Intent intent);
	void handleDecode(Result rawResult, Bitmap barcode);
	Handler getHandler();

}
