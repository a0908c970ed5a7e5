/*
 * Finishes the given activity after five minutes in which onActivity is not called, counting from
 * construction; shutdown cancels it.
 */
package co.lanvolor.uberplugin.qr.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Finishes the activity after five minutes without activity, counting from construction.
 */
public final class InactivityTimer {
	private static final String TAG = "BitToys_" + InactivityTimer.class.getSimpleName();

	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "inactive, finishing");
				activity.finish();
			}
		};
		onActivity();
	}

	/**
	 * Starts the stretch again.
	 */
	public void onActivity() {
		// Removing first keeps one pending finisher, so each call restarts the full delay.
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finisher);
	}
}
