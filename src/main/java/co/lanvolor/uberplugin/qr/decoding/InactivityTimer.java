package co.lanvolor.uberplugin.qr.decoding;
import android.app.Activity;
public class InactivityTimer {
	public InactivityTimer(Activity a) {}
	public void onActivity() {}
	public void shutdown() {}
}
