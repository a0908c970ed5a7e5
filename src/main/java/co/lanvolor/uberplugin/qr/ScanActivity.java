/*
 * Runs a camera scanning screen: a preview surface with a viewfinder overlay, a
 * CaptureActivityHandler for decoding, and the decoded text returned to the caller as an activity
 * result. CameraManager.init must run in onCreate before the camera is used. The camera opens only
 * once a preview surface exists. onResume opens it directly if the surface survived, and otherwise
 * waits for surfaceCreated. onPause and the camera toggle stop the handler before closing the
 * driver. A decode reaches handleDecode, which gives feedback and passes the text to handleResult;
 * that method sets RESULT_OK with the code and "op" extras and finishes, while the cancel button
 * finishes with RESULT_CANCELED.
 */
package co.lanvolor.uberplugin.qr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.lanvolor.uberplugin.qr.camera.CameraManager;
import co.lanvolor.uberplugin.qr.decoding.CaptureActivityHandler;
import co.lanvolor.uberplugin.qr.decoding.ICaptureHandle;
import co.lanvolor.uberplugin.qr.decoding.InactivityTimer;
import co.lanvolor.uberplugin.qr.view.ViewfinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

@SuppressLint("InflateParams")
public class ScanActivity extends Activity implements SurfaceHolder.Callback, ICaptureHandle {
	private static final String TAG = "BitToys_" + ScanActivity.class.getSimpleName();

	/**
	 * Result extra key holding the scanned code.
	 */
	public static final String RESULT_KEY_CODE = "code";
	/**
	 * Result code that indicates successful operation.
	 */
	public static final int RESULT_CODE_OK = RESULT_OK;
	/**
	 * Result code that indicates the operation was cancelled
	 */
	public static final int RESULT_CODE_CANCEL = RESULT_CANCELED;

	/**
	 * Built by initCamera only when null, and nulled after quitSynchronously on pause and on
	 * camera switch, so each reopen of the camera gets a fresh handler.
	 */
	CaptureActivityHandler handler;
	ViewfinderView viewfinderView;
	SurfaceView previewView;
	/**
	 * Set true by surfaceCreated and false by surfaceDestroyed; onResume and the camera toggle use
	 * it to choose between opening the camera now and waiting for the callback.
	 */
	boolean hasSurface;
	/**
	 * Reset to null with characterSet in every onResume, then passed unchanged to each new
	 * CaptureActivityHandler.
	 */
	Vector<BarcodeFormat> decodeFormats;
	String characterSet;
	InactivityTimer inactivityTimer;
	MediaPlayer mediaPlayer;
	boolean playBeep;
	static final float BEEP_VOLUME = 0.10f;
	boolean vibrate;

  /**
   * Flipped by the toggle button and passed to every openDriver call, so the chosen camera
   * survives pause and resume.
   */
  boolean frontCam = false;


	/**
	 * Resolves a resource id by name and type in a fixed package, logging the resources, the
	 * running package name and the result; getIdentifier yields 0 when nothing matches.
	 */
	int getID(String name, String cat) {


		Resources res = getResources();
		Log.i(TAG, res.toString());

		String pn = getPackageName();
		Log.i(TAG, "package name " + pn);

		int val = res.getIdentifier(name, cat, "com.bittoys.unityplugin");
		Log.i(TAG, "val=" + Integer.toString(val));

		return val;
	}

	/**
	 * FrameLayout draws later children on top, so the buttons overlay the viewfinder, which
	 * overlays the preview. The cancel button is pinned top-right, and the toggle button sits in a
	 * LinearLayout. The button fields are assigned here, so this must run before onCreate attaches
	 * their listeners.
	 */
	void createLayout() {

		FrameLayout frameLayout = new FrameLayout(this);

		previewView = new SurfaceView(this);
		ViewGroup.LayoutParams svparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		previewView.setLayoutParams(svparams);

		// The view is built in code, not inflated, so there are no XML attributes to pass.
		AttributeSet attrs = null;
		viewfinderView = new ViewfinderView(this, attrs);
		viewfinderView.setLayoutParams(svparams);


		RelativeLayout rl = new RelativeLayout(this);
		LinearLayout ll = new LinearLayout(this);

		cancelScanButton = new Button(this);
		cancelScanButton.setText("X");
		cancelScanButton.setTextSize(30.0f);
		cancelScanButton.setScaleX(0.75f);
		cancelScanButton.setScaleY(0.75f);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelScanButton.setLayoutParams(lp);

		rl.addView(cancelScanButton);
    cameraToggleButton = new Button(this);
    cameraToggleButton.setText("Camera Select");
    ll.addView(cameraToggleButton);
    rl.addView(ll);

		frameLayout.addView(previewView);
		frameLayout.addView(viewfinderView);
		frameLayout.addView(rl);

		setContentView(frameLayout);
	}

  protected Button cancelScanButton;

  protected Button cameraToggleButton;

  /**
   * Taken from the "op" extra and echoed unchanged in the success result; null when the launching
   * intent has no such extra.
   */
  String intentOp = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, which createLayout calls
		// below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		intentOp = getIntent().getStringExtra("op");



		// A missing setting counts as auto-rotate off, so the "orient" extra then decides the
		// orientation.
		boolean isOrientationEnabled = false;
		try {
			isOrientationEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
		} catch (Settings.SettingNotFoundException e) {
			isOrientationEnabled = false;
		}
		if (!isOrientationEnabled) {
			String hintedOrient = getIntent().getStringExtra("orient");
			if ("PortraitUpsideDown".equals(hintedOrient)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if ("Landscape".equals(hintedOrient)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if ("LandscapeRight".equals(hintedOrient)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
			}
		} // If the device's auto-orientation is off, use the orientation that we hint at in the Intent extras.


		// Initialize the CameraManager before anything else.
		// Keeps the applications Context reference in the manager, so the Activity context will be released after onDestroy().
		CameraManager.init(this.getApplication());

		// Create the layout
		this.createLayout();

		hasSurface = false;


		// Notified on each decode and shut down in onDestroy.
		inactivityTimer = new InactivityTimer(this);


		cancelScanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanActivity.this.onCancelClick(v);
			}


		});

    cameraToggleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
				// Decoding is stopped and the driver closed before reopening with the other
				// camera. If no surface exists yet, surfaceCreated later opens the camera using
				// the new frontCam value.
				frontCam=!frontCam;


				if (handler != null)
				{
					handler.quitSynchronously();
					handler = null;
				}

				CameraManager.get().closeDriver();

				SurfaceHolder surfaceHolder = previewView.getHolder();
				if (hasSurface) {
					Log.i(TAG, "Has surface");

					initCamera(surfaceHolder, frontCam);
				}


      }
    });


	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceHolder surfaceHolder = previewView.getHolder();

		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists.
			// Therefore surfaceCreated() won't be called, so init the camera here.
			Log.i(TAG, "Has surface");
			initCamera(surfaceHolder, frontCam);

		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			Log.i(TAG, "No surface");
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;

		// Beep only in normal ringer mode, so silent and vibrate modes suppress it; vibration
		// stays enabled either way.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		vibrate = true;

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "Scan activity: ON PAUSE");
		// The handler is quit before closeDriver so decoding stops before the camera goes away;
		// onResume reopens it.
		super.onPause();
		if (handler != null)
		{
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}



	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * Current display rotation is passed to the driver with the camera choice. On an IOException
	 * or RuntimeException it logs and returns with no handler created, so nothing decodes until
	 * the next open.
	 */
	private void initCamera(SurfaceHolder surfaceHolder, boolean frontCam) {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		Log.i(TAG, "initCamera");
		try {
			CameraManager.get().openDriver(surfaceHolder, frontCam, rotation);
		} catch (IOException ioe) {
			Log.i(TAG, "ioexecption");
			return;
		} catch (RuntimeException e) {
			Log.i(TAG, "rtexecption");
			Log.e(TAG, e.toString());
			return;
		}

		// Skips creation if a handler already exists, so a repeated open does not start a second
		// one.
		if (handler == null)
		{
			handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice if the callback repeats while the flag is
		// already set.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder, frontCam);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only clears the flag; the camera itself is closed in onPause.
		hasSurface = false;
		
	}


	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}
	
	@Override
	public Handler getHandler() {
		return handler;
	}


	@Override
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}


	/**
	 * Supplies a default delay of 2000 ms and delegates to the overload.
	 */
	public void restartPreviewAfterDelay() {

		long delayMS = 2000;

		this.restartPreviewAfterDelay(delayMS);

	}

	public void restartPreviewAfterDelay(long delayMS) {


	}


	private void initBeepSound() {


	}

	/**
	 * The beep needs both playBeep and a non-null mediaPlayer; vibration runs for VIBRATE_DURATION
	 * (200 ms) whenever vibrate is set.
	 */
	private void playBeepSoundAndVibrate() {
		Log.i(TAG, "beep");
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			Log.i(TAG, "onCompletion()");
			mediaPlayer.seekTo(0);
		}
	};




	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Activity is recorded and feedback given before the null check, so even a null result beeps.
	 * A null result only shows a toast and leaves the screen open.
	 */
	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		Log.i(TAG, "handleDecode()");
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();

		if (result == null) {

			Toast.makeText(ScanActivity.this, "nothing", Toast.LENGTH_SHORT).show();

			return;
		}

		// Send the result to our listeners
		Log.d(TAG, "scanResult:" + result.getText());
		handleResult(result);
	}


	/**
	 * TextUtils.isEmpty also covers null text, which is logged and leaves the activity running.
	 * Otherwise the code and the original "op" go back with RESULT_OK before finish.
	 */
	protected void handleResult(Result result) {

		Log.i(TAG, "handleResult()");

		String resultstring = result.getText();

		if (TextUtils.isEmpty(resultstring)) {

			Log.e(TAG, "scan result is empty");

		} else {

			Intent intent = new Intent();
			intent.putExtra(RESULT_KEY_CODE, resultstring);
			intent.putExtra("op", intentOp);
			setResult(RESULT_CODE_OK, intent);
			Log.i(TAG, resultstring);

			finish();
		}
	}

	/**
	 * Returns RESULT_CANCELED with no data intent.
	 */
	protected void onCancelClick(View v) {
		Log.i(TAG, "cancel");
		setResult(RESULT_CODE_CANCEL);
		finish();
	}
	
	

}
