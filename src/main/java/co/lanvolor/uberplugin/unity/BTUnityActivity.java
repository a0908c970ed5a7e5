/*
 * Bridges a Unity game to the plugin's NFC, Bluetooth, QR-scan and server-request helpers, and
 * reports every result back as a UnitySendMessage to the game object named in unityObjectName.
 * Unity calls bittoys_Init first: it initialises Core, then initNeededServices reads Core's
 * switches to set up native NFC foreground dispatch, the DeviceManager Bluetooth stack and the Co
 * object, and then requests server status. The other public methods hand their work to static
 * helpers and pass this activity as the event handler, so asynchronous results come back through
 * the *_Event_* and ble_on* overrides, which wrap them in JSON or plain strings for Unity. NFC
 * tags arrive through onNewIntent while foreground dispatch is on, which onResume and onPause
 * toggle. QR scans run ScanActivity under request code 11 and return through onActivityResult. The
 * static myInst, set in onCreate, is the handler that anonymous callbacks and onNewIntent use.
 */
package co.lanvolor.uberplugin.unity;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.FormatException;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.util.Log;

import co.lanvolor.uberplugin.bluetooth.DeviceManager;
import co.lanvolor.uberplugin.bluetooth.LED;
import co.lanvolor.uberplugin.bluetooth.Receiver;
import co.lanvolor.uberplugin.nfc.TagInfo;
import co.lanvolor.uberplugin.platform.Claim;
import co.lanvolor.uberplugin.platform.Core;
import co.lanvolor.uberplugin.platform.CustomData;
import co.lanvolor.uberplugin.platform.GetOwnedToys;
import co.lanvolor.uberplugin.platform.GetStatus;
import co.lanvolor.uberplugin.platform.GetToy;
import co.lanvolor.uberplugin.platform.Remove;
import co.lanvolor.uberplugin.qr.ScanActivity;

import com.keyprotool.Co;
import com.keyprotool.CoHeadsetStateInterface;
import com.keyprotool.CoInterface;
import com.keyprotool.CuPublicReceiver;
import com.nxp.nfclib.utils.Utilities;
import com.smc5220.lib.SMC5220_Control;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BTUnityActivity
	extends UnityPlayerActivity
		implements 
		DeviceManager.EventHandler,
		GetToy.EventHandler,
		Claim.EventHandler,
		GetOwnedToys.EventHandler,
		Remove.EventHandler,
		GetStatus.EventHandler,
		CustomData.EventHandler
{
	/**
	 * Gives every log line from this class one shared tag: a fixed prefix plus the class's simple
	 * name.
	 */
	private static final String TAG = "BitToys_" + BTUnityActivity.class.getSimpleName();
	/**
	 * onActivityResult tests this code and REQUEST_CODE_ENABLE_NFC before it reads the result
	 * intent, so both must stay distinct from 11, the ScanActivity request code.
	 */
	static int REQUEST_CODE_ENABLE_BLUETOOTH = 1001;
	static int REQUEST_CODE_ENABLE_NFC = 1002;
	/**
	 * Target object for every UnitySendMessage below. The Unity scene must hold a GameObject with
	 * exactly this name, with methods named like the "_callback_..." strings, or the messages find
	 * no receiver.
	 */
	String unityObjectName = "BitToys";								
	/**
	 * Holds the latest instance once onCreate has run and is null before then. The anonymous Co
	 * callbacks need it because inside them "this" is the anonymous object, not the activity.
	 */
	public static BTUnityActivity myInst = null;

	/**
	 * Null until setupNFC or nfc_RequestEnableNativeNFC assigns it; while it is null,
	 * nfc_EnableForegroundDispatch logs a warning and returns without doing anything.
	 */
	NfcAdapter mNFCAdapter;
	PendingIntent pendingIntent;	// This is an intent that can be fired with your app details in it.  Android uses this to fire your app when it sees a new tag.  (under the hood)
	IntentFilter[] filters;					// Intent filters used for foreground dispatch
	/**
	 * Mirrors the last value nfc_EnableForegroundDispatch applied; it is left untouched when that
	 * call returns early because the adapter is null.
	 */
	boolean nfcForegroundDispatchEnabled = false;
	String[][] techLists;					// Arrays of tech types we want to filter against
	
	CuPublicReceiver pr;
	/**
	 * Static and assigned inside a runOnUiThread task, so it can still be null for a while after
	 * initNeededServices returns; the headset callback reads it.
	 */
	private static Co co = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "** ACTIVITY ON CREATE *** ");
		// Set before anything else in onCreate, so SMC5220_Control logging is on before any
		// Bluetooth code runs.
		SMC5220_Control.TAG = true;	// allow logging of bt info
		Log.i(TAG, "Set SMCControl TAG = true");
		// Assigned before the base UnityPlayerActivity.onCreate runs, so the instance is published
		// before the Unity player starts.
		myInst = this;

		super.onCreate(savedInstanceState);
	}
	
	
	// Prepares the NFC adapter, pending intent, filters and tech lists used for foreground tag dispatch
	private void setupNFC()
	{
		// getDefaultAdapter returns null on a device without NFC; the foreground-dispatch calls
		// then stop at their null check.
		mNFCAdapter = NfcAdapter.getDefaultAdapter(this);	
		
		// FLAG_ACTIVITY_SINGLE_TOP sends tag intents to this running activity through onNewIntent
		// instead of starting a new copy of it.
		pendingIntent = PendingIntent.getActivity(this, 0,
		        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);	
		
	    IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
	    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);    
	    IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
	    try {
	        ndef.addDataType("*/*");    /* Handles all MIME based dispatches.  */
	    }
	    catch (IntentFilter.MalformedMimeTypeException e) {
	        throw new RuntimeException("fail", e);
	    }	    
	    // Define intent filters we may receive from the OS upon a tag read.
	    filters = new IntentFilter[] {
	    		tag
	    };
	    // Define tech lists for use by the OS
	    techLists = new String[][] { new String[] { NfcF.class.getName() } };
	}

	// initNeededServices()		Initializes all the needed services for the app
	// 							BASED ON PROPERTIES being set.
	// 							Internal callback routines are set up here (through the handlers)
	private boolean initNeededServices()
	{
		// Setup NFC
		
		boolean useNativeReader	= Core.doesUseNativeNFC();
		// Native NFC is set up only when Core enables it and the NFC permission is granted;
		// otherwise mNFCAdapter stays null.
		if (useNativeReader)
		{	
			// Check for permission and init native NFC reader
			if (checkForNFCPermissionInManifest())
			{
				// setupNFC must run first, because enabling dispatch uses the adapter, pending
				// intent, filters and tech lists it fills in.
				setupNFC();
				nfc_EnableForegroundDispatch(true);
			}
		}
		
		// Setup BT if needed
		boolean useBT = Core.doesUseBluetoothReader();
		// The Bluetooth helpers are initialised only when Core asks for them and both Bluetooth
		// permissions are granted.
		if (useBT)
		{
			// Check for permissions and init bt readers
			if (checkForBluetoothPermissionInManifest())
			{
				BluetoothAdapter btAdapter;
				btAdapter = BluetoothAdapter.getDefaultAdapter();
				// The activity is passed for both arguments because it is also a
				// DeviceManager.EventHandler.
				DeviceManager.init(this, this);
				Receiver.init(this);
				LED.init();
			}
		}
		
		// Setup audiotags if needed
		boolean useAudioTags = Core.doesUseAudioTag();
		// When Core.doesUseAudioTag() is true, the Co object is built with two anonymous
		// callbacks. No permission check guards this branch.
		if (useAudioTags)
		{
			// init audio tags		
			// NOTE: the Co object is created on the UI thread
			final Context myContext = this;			
			// runOnUiThread posts the task when called from another thread, such as Unity's, so co
			// may be assigned after bittoys_Init has already returned true.
			runOnUiThread(new Runnable()
			{
				public void run()
				{		
					// Each id reported here goes to Unity first and is then claimed, with the id
					// used as both the toy code and the extra data, so the Claim callbacks echo it
					// back in extraData.
					co = new Co(myContext, new CoInterface() {
						public void coCallback(boolean isCo, String id)
						{
							Log.i(TAG, "coCallback " + isCo + " " + id);
							UnityPlayer.UnitySendMessage(unityObjectName, "_callback_audiotag_onSawTag", id);
							Claim.claimToy(id, id, myInst);
						}
					},
								  
					new CoHeadsetStateInterface() {
						public void coHeadsetStateOn()
						{
							Log.i(TAG, "coHeadsetStateOn");
							// Reads the static co, so this relies on the Co constructor having
							// returned and co having been assigned before the headset reports a
							// state.
							if (co.coReadStart())
								Log.i(TAG, "coReadStart");
						}
						public void coHeadsetStateOff()
						{
							Log.i(TAG, "coHeadsetStateOff");							
							// Reports the change with an empty string, since no id is available
							// here.
							UnityPlayer.UnitySendMessage(unityObjectName, "_callback_audiotag_onTagGone", "");
						}
					});
				}
			});		
		}
		
		// Returns true in every case, even when a permission check skipped a service, so
		// bittoys_Init's failure branch for this call is not taken.
		return true;
	}
	
	/**
	 * Foreground dispatch is valid only while the activity is resumed, so it is turned off here
	 * and turned back on in onResume.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(TAG, "onPause");

		if (checkForNFCPermissionInManifest())
		{				
			if (nfc_IsNativeNFCEnabled())
			{
				Log.i(TAG, "NFC NFC NFC Stop foreground dispatch");
				nfc_EnableForegroundDispatch(false);				
			}
		}
	}
	
	public boolean nfc_IsForegroundDispatchEnabled()
	{
		return nfcForegroundDispatchEnabled;
	}
	
	/**
	 * Supported means an NFC adapter exists and the NFC permission is granted. Each call fetches
	 * the adapter fresh instead of relying on mNFCAdapter.
	 */
	public boolean nfc_IsNativeNFCSupported()
	{
		if (NfcAdapter.getDefaultAdapter(this) == null)	return false;		
		if (!checkForNFCPermissionInManifest())	return false;
		return true;
	}
	
	public boolean nfc_IsNativeNFCEnabled()
	{
		// The support check comes first, so the isEnabled call below never runs on a null adapter.
		if (!nfc_IsNativeNFCSupported())	return false;	
		
		return NfcAdapter.getDefaultAdapter(this).isEnabled();
	}
	
	/**
	 * Registers or removes this activity for foreground dispatch of tags. When enabling, the
	 * fields filled in by setupNFC are passed to the adapter as they stand.
	 */
	public void nfc_EnableForegroundDispatch(boolean enable)
	{
		Log.i(TAG, "Update Foreground Enabled to "+enable);

		if (mNFCAdapter == null) 
		{ 
			Log.w(TAG, "mNFCAdapter is null. Can't set fgdispatch");
			return;
		}
		
		if (enable)
		{
			mNFCAdapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
		}
		else
		{
			mNFCAdapter.disableForegroundDispatch(this);
		}
		nfcForegroundDispatchEnabled = enable;
	}
	
	/**
	 * The answer goes to the GetStatus_Event_* overrides, and those discard it, so Unity gets
	 * nothing back from this call.
	 */
	public void bittoys_GetStatus()
	{
		Log.i(TAG, "bittoys_GetStatus");
		GetStatus.getStatus(this);		// result comes back on other thread	
	}
	
	/**
	 * Assigns mNFCAdapter as a side effect. It opens the system NFC settings screen only when an
	 * adapter exists and is off; if NFC is already on or absent, no
	 * _callback_nfc_onEnableNFCResult message is sent.
	 */
	public void nfc_RequestEnableNativeNFC()
	{
		mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
		
		if (mNFCAdapter != null)			
		{
			// Ask if not enabled
			if (!NfcAdapter.getDefaultAdapter(getApplicationContext()).isEnabled())
			{
				startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), REQUEST_CODE_ENABLE_NFC);
			}
		}
	}
	
	
	
	/**
	 * Restarts foreground dispatch whenever native NFC is enabled; while mNFCAdapter is still null
	 * the call returns early.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();	
		Log.i(TAG, "onResume");

		if (checkForNFCPermissionInManifest())
		{	
			if (nfc_IsNativeNFCEnabled())
			{
				nfc_EnableForegroundDispatch(true);	// Kick off foreground dispatch for native NFC reading
			}
		}		
	}

	////////////////////////////////////////////////////////////////////////
	// Utility / Permissions
	////////////////////////////////////////////////////////////////////////
	private boolean checkForPermissionStringInManifest(String permString)
	{
		// Prepends the platform prefix, so "NFC" becomes "android.permission.NFC". For permissions
		// that need a grant at run time, the result reflects whether the user has granted it, not
		// only whether the manifest lists it.
		String qualifiedPermString = "android.permission." + permString;
		
		// Check manifest for the permission
		int perm = checkCallingOrSelfPermission(qualifiedPermString);
		if (perm != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}			
		
		return true;
		
	}
	
	/**
	 * Requires only the NFC permission.
	 */
	private boolean checkForNFCPermissionInManifest()
	{
		if (!checkForPermissionStringInManifest("NFC"))
			return false;
		
		return true;
	}
	
	/**
	 * Both permissions must be granted; if either is missing the result is false.
	 */
	private boolean checkForAudioTagPermissionInManifest()
	{
		if (!checkForPermissionStringInManifest("RECORD_AUDIO"))
			return false;
				
		if (!checkForPermissionStringInManifest("MODIFY_AUDIO_SETTINGS"))
			return false;
			
		return true;
	}
	
	/**
	 * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted for true.
	 */
	private boolean checkForBluetoothPermissionInManifest()
	{
		if (!checkForPermissionStringInManifest("BLUETOOTH"))
			return false;
				
		if (!checkForPermissionStringInManifest("BLUETOOTH_ADMIN"))
			return false;
			
		return true;
	}
	
	/**
	 * Reads a boolean from this activity's manifest meta-data. It returns false when the activity
	 * info cannot be found, when there is no meta-data bundle, and, through Bundle.getBoolean's
	 * default, when the key is absent.
	 */
	private boolean getMetaData_Bool(String key)
	{
		ActivityInfo ai = null;
		try 
		{
			ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); return false; }
		Bundle aBundle = ai.metaData;			
		if (aBundle == null)
		{
			Log.i(TAG, "metaData is null. Unable to get meta data for " + key);
			return false;
		}
		return aBundle.getBoolean(key);
	}
	////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is checked first: the Bluetooth and NFC enable codes each send their
		// own callback and return. Any other result with null data then sends an empty
		// _callback_onSawQR. Everything else is routed by the "op" extra.
		Log.i(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "Request code = "+Integer.toString(requestCode));
		Log.i(TAG, "Result code = "+Integer.toString(resultCode));
		
		// This was requested by the plugin
		if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH)
		{
			Log.i(TAG, "Bluetooth enable result...");
			// A RESULT_OK from the system enable dialog becomes the string "true"; any other
			// result code becomes "false".
			if (resultCode == RESULT_OK)
			{
				Log.i(TAG, "-- Enabled OK");
				UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onEnableBluetoothResult", "true");
			}
			else
			{
				Log.i(TAG, "-- NOT ENABLED");
				UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onEnableBluetoothResult", "false");
			}			
			return;
		}
		if (requestCode == REQUEST_CODE_ENABLE_NFC)
		{
			Log.i(TAG, "NFC enable result...");
			// The settings screen always returns RESULT_CANCELED, so the adapter's state is the answer.
			if (nfc_IsNativeNFCEnabled())
			{
				Log.i(TAG, "-- Enabled OK");
				UnityPlayer.UnitySendMessage(unityObjectName, "_callback_nfc_onEnableNFCResult", "true");
			}
			else
			{
				Log.i(TAG, "-- NOT ENABLED");
				UnityPlayer.UnitySendMessage(unityObjectName, "_callback_nfc_onEnableNFCResult", "false");
			}
			return;
		}
			
		// Edge case (?) data is null
		if (data == null)
		{			
			Log.i(TAG, "Intent data is null");		
			Log.i(TAG, "Sending empty value to BT_SawQR");
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onSawQR", "");
			return;
		}		
		
		// Otherwise get the op
		String op = data.getStringExtra("op");
		// A result intent without an op extra only logs the problem; no message reaches Unity.
		if (op == null)
		{
			Log.e(TAG, "Where's my op?");
			return;
		}
		
		
		// The op extra is read from the result intent, so only a result that carries op
		// "scanQRandClaim" reaches this claim path.
		if (op.equals("scanQRandClaim"))
		{		
			// 11 is the request code that qr_ScanAndClaim and qr_ScanAndGet use to start
			// ScanActivity.
			if (requestCode == 11) 	// ScanActivity
			{
				if (resultCode == RESULT_OK)
				{
					String s = data.getStringExtra("code");	
					Log.i(TAG, "Calling Unity sawQR");
					UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onSawQR", s);				
					// The scanned code is both the toy code and the extra data, so Claim_Event_*
					// sends it back in extraData.
					Claim.claimToy(s, s, this);
				}
				else
				{
					Log.i(TAG, "Calling Unity sawQR - none");
					UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onSawQR", "");
				}			
			}
			else
			{
				// Other request codes with this op are only logged.
				Log.i(TAG, "Request code="+Integer.toString(requestCode));				
			}
		}
		else if (op.equals("scanQRandGet"))
		{
			if (requestCode == 11) 	// ScanActivity
			{
				if (resultCode == RESULT_OK)
				{
					String s = data.getStringExtra("code");	
					Log.i(TAG, "Calling Unity sawQR");
					UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onSawQR", s);		
					GetToy.getToy(s, this);
				}
				else
				{
					Log.i(TAG, "Calling Unity sawQR - none");
					UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onSawQR", "");
				}			
			}
		}					
	}
	
	////////////////////////////////////////////////////////////////////////
	// Public Interface
	////////////////////////////////////////////////////////////////////////
	
	// bittoys_Init		Init the BitToys library
	// 					userID is ID of this client
	//					applicationID is ID of the app
	//					URL is the server URL
	public boolean bittoys_Init(String userID, String applicationID, String serverURL)
	{	
		// Returns false when Core.init fails. Services are set up only after Core.init has
		// succeeded, because initNeededServices reads Core's doesUse* switches.
		Log.i(TAG, "bittoys_Init");

		// Init the core of bittoys
		boolean coreInitOk = Core.init(userID, applicationID, serverURL, this);
		if (!coreInitOk)
		{
			Log.e(TAG, "Core failed to init");
			return false;
		}
		
		// Setup services
		if (!initNeededServices())
		{
			Log.e(TAG, "Services not initialized correctly");
			return false;
		}
		
		// Get status of bittoys network
		GetStatus.getStatus(this);

		// all good
		return true;
	}
	
	// bittoys_Config			Sets the configuration from a JSON string
	public boolean bittoys_Config(String jsonString)
	{	
		Log.i(TAG, "bittoys_Config");
		// Passes through Core.config's result.
		if (!Core.config(jsonString))
			return false;
		
		return true;
	}
	
	// bittoys_FetchOwnedToys		
	// 	results asynch and returned as callbacks
	public boolean bittoys_FetchOwnedToys()
	{				
		Log.i(TAG, "bittoys_FetchOwnedToys()");
		// Returns whether the request started; the toys themselves arrive through
		// GetOwnedToys_Event_*.
		return GetOwnedToys.fetchLocalOwnedToys(this);	
	}

	// bittoys_SetServer		Sets the remote server being used (Dual to bittoys_Init)
	public boolean bittoys_SetServer(String server)
	{
		Log.i(TAG, "bittoys_SetServer( "+ server + ")");
		// The status request after the change is answered in GetStatus_Event_*, which ignore it;
		// the value returned is setServer's own.
		boolean result = Core.setServer(server);
		GetStatus.getStatus(this);
		return result;
	}

	// bittoys_SetAppID		Sets the app ID being used (Dual to bittoys_Init)
	public boolean bittoys_SetAppID(String appID)
	{
		boolean result = Core.setAppID(appID);
		return result;
	}
	
	// bittoys_SetUserID	Sets the user ID being used (Dual to bittoys_Init)
	public boolean bittoys_SetUserID(String userID)
	{
		boolean result = Core.setUserID(userID);
		return result;
	}

	// bittoys_ClaimToy		Claim an ownership of a toy to a user on the server
	public boolean bittoys_ClaimToy(String toyCode, String extraData)
	{		
		Log.i(TAG, "bittoys_ClaimToy( " + toyCode + ")");
		// The outcome arrives in Claim_Event_*; extraData is passed back unchanged in both the
		// success and the failure payload.
		return Claim.claimToy(toyCode, extraData, this);
	}

	// bittoys_GetToy		Gets a list of information about the toy code identified (see callbacks)
	public boolean bittoys_GetToy(String toyCode)
	{
		Log.i(TAG, "bittoys_GetToy( " + toyCode + ")");
		// The outcome arrives in the GetToy_Event_* overrides.
		return GetToy.getToy(toyCode, this);
	}	
	
	
	// bittoys_RemoveToy	Removes the toy from the users ownership.  Does not delete the toy, just remove.
	public boolean bittoys_RemoveToy(String id, boolean isBTID)
	{
		Log.i(TAG, "bittoys_RemoveToy( " + id + ")");
		// isBTID is passed to Remove unchanged; the outcome arrives in the Remove_Event_*
		// overrides.
		return Remove.removeToy(id, isBTID, this);
	}
	
	
	// bittoys_GetCustomData()
	public boolean bittoys_GetCustomData(String btid, String ownerID)
	{
		Log.i(TAG, "bittoys_GetCustomData( " + btid + ")");
		return CustomData.getCustomData(btid, ownerID, this);
	}
	
	// bittoys_PutCustomData()
	public boolean bittoys_PutCustomData(String btid, String ownerID, boolean replace, String customDataJson)
	{
		Log.i(TAG, "bittoys_PutCustomData: btid="+btid + "  ownerID =  " + ownerID + " jsonString = " + customDataJson);
		// Note that the argument order differs from this method's own: putCustomData takes the
		// JSON before the replace flag.
		return CustomData.putCustomData(btid, ownerID, customDataJson, replace, this);
	}

	// qr_ScanAndClaim		Waits for a QR tag to appear, and if it does, claim the toy
	public boolean qr_ScanAndClaim(String orient)
	{
		Log.i(TAG, "qr_ScanAndclaim( "+ orient + " )");
		// The intent is built from UnityPlayer.currentActivity. The result returns through
		// onActivityResult, which branches on the op extra and on request code 11, so both must
		// match the checks there.
		Intent i = new Intent(UnityPlayer.currentActivity, ScanActivity.class);
		i.putExtra("op", "scanQRandClaim");
		i.putExtra("orient", orient);		
		startActivityForResult(i, 11); 		// 11 = request code for ScanActivity
		return true;
	}
	
	// qr_ScanAndGet		Waits for a QR tag to appear and if it does, look it up
	public boolean qr_ScanAndGet(String orient)
	{
		Log.i(TAG, "qr_ScanAndGet( "+ orient + " )");
		// Same launch as qr_ScanAndClaim except for the op value, which makes onActivityResult
		// call GetToy instead of Claim.
		Intent i = new Intent(UnityPlayer.currentActivity, ScanActivity.class);
		i.putExtra("op", "scanQRandGet");
		i.putExtra("orient", orient);	
		startActivityForResult(i, 11); 		// 11 = request code for ScanActivity
		
		// Done
		return true;				
	}
			
	// ble_GetDeviceUID		Access to the device UID
	public String ble_GetDeviceUID(int index)
	{
		Log.i(TAG, "ble_GetDeviceUID( "+index+")");
		return DeviceManager.getDeviceUID(index);			
	}
		
	// Bluetooth access functions
	public boolean ble_StartRead(String address, int channel, int readSpeed, boolean fullRead)
	{
		List<DeviceManager.Device> list;
		
		Log.i(TAG, "ble_StartRead( " + address + "," + channel + "," + readSpeed + ")");

		// An empty address means every connected device. A non-empty address targets the one
		// matching device, and false is returned only when no device has that address. The address
		// must not be null, because its length is read.
		if (address.length() > 0)
		{			
			DeviceManager.Device device = DeviceManager.findDeviceByAddress(address);
			if (device == null)
			{
				Log.e(TAG, "Failed to find device with address " + address);
				return false;
			}
			else
			{
				// The read speed is set on the device before the full or partial read on that
				// channel is started.
				device.setReadSpeed(readSpeed);
				if (fullRead)
				{
					device.startFullRead(channel);
				}
				else
				{
					device.startPartialRead(channel);
				}
			}
		}
		else
		{
			// With no connected devices the loop does nothing and the method still returns true.
			list = DeviceManager.getAllConnectedDevices();
			for (DeviceManager.Device device : list)
			{
				device.setReadSpeed(readSpeed);
				if (fullRead)
				{
					device.startFullRead(channel);
				}
				else
				{
					device.startPartialRead(channel);
				}				
			}
		}
		
		return true;
	}
	
	public boolean ble_StopRead(String address, int channel)
	{
		List<DeviceManager.Device> list;
		
		Log.i(TAG, "ble_SetLED()");
		// Same addressing rule as ble_StartRead: empty means every connected device, otherwise one
		// device, with false only when the address is not found.
		if (address.length() > 0)
		{
			DeviceManager.Device device = DeviceManager.findDeviceByAddress(address);
			if (device == null)
			{
				Log.e(TAG, "Failed to find device with address " + address);
				return false;
			}
			else
			{				
				device.stopRead(channel);
			}
		}
		else
		{
			list = DeviceManager.getAllConnectedDevices();
			for (DeviceManager.Device device : list)
			{				
				device.stopRead(channel);
			}
		}
		
		return true;
	}
	
	// ble_GetDeviceInfo		Access device information
	public String ble_GetDeviceInfo(String address)
	{
		Log.i(TAG, "ble_GetDeviceInfo( "+address+")");
		return DeviceManager.getDeviceInfo(address);
	}
	
	
	// ble_SetLED		Control the LED
	public boolean ble_SetLED( String address, String LEDMode, int r, int g, int b, int rstep, int gstep, int bstep)
	{
		List<DeviceManager.Device> list;
		
		Log.i(TAG, "ble_SetLED()");
		// Same addressing rule again; the mode, colour and step values go to each device's setLED
		// unchanged.
		if (address.length() > 0)
		{
			
			DeviceManager.Device device = DeviceManager.findDeviceByAddress(address);
			if (device == null)
			{
				Log.e(TAG, "Failed to find device with address " + address);
				return false;
			}
			else
			{
				device.setLED(LEDMode, r, g, b, rstep, gstep, bstep);
			}
		}
		else
		{
			list = DeviceManager.getAllConnectedDevices();
			for (DeviceManager.Device device : list)
			{
				device.setLED(LEDMode, r, g, b, rstep, gstep, bstep);
			}
		}
		return true;
	}
	
	public int ble_GetNumConnectedDevices()
	{
		return DeviceManager.getAllConnectedDevices().size();
	}
	
	// ble_IsBluetoothEnabled	Checks whether BT is supported and turned on
	public boolean ble_IsBluetoothEnabled()
	{	
		Log.i(TAG, "ble_IsBluetoothEnabled");
		
		// Check if the adapter is valid
		if (ble_IsBluetoothSupported() == false)	return false;

		// Returns `false` if bluetooth is not enabled
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}
	
	// ble_RequestEnableBluetooth	Turns on BT
	// 								Callbacks via		<Thingname>  _callback_ble_onEnableBluetoothResult(string result)
	public void ble_RequestEnableBluetooth()
	{
		// already on
		if (ble_IsBluetoothEnabled())
		{
			// Tell Unity it is already enabled
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onEnableBluetoothResult", "true");
			// Unity gets the same "true" it would get from a successful enable dialog, without any
			// activity being started.
			return;
		}
		
		// Opens the system Bluetooth enable dialog; the answer is sent to Unity from
		// onActivityResult.
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_ENABLE_BLUETOOTH);			
	}
	
	// ble_IsBluetoothSupported	Checks to see if BT is installed and usable
	public boolean ble_IsBluetoothSupported()
	{
		Log.i(TAG, "ble_IsBluetoothSupported");
		if (BluetoothAdapter.getDefaultAdapter() == null)	return false;
		if (checkForBluetoothPermissionInManifest() == false)	return false;
		return true;
	}

	// ble_CancelScanConnect	Stop searching for devices if currently doing so
	public void ble_CancelScanConnect()
	{
		Log.i(TAG, "ble_CancelScanConnect");
		DeviceManager.cancelScanConnect();
	}
	
	// ble_DisconnectAll			Closes all connections to devices
	public boolean ble_DisconnectAll()
	{		
		Log.i(TAG, "ble_DisconnectAll");
		DeviceManager.disconnectAll();
		return true;
	}
	
	public boolean ble_FindAvailableDevices(float timeout, String replyImmediatelyIfAddress)
	{
		Log.i(TAG, "ble_FindAvailableDevices( " + timeout + "," + replyImmediatelyIfAddress);
		// Returns true once the search has been handed to DeviceManager, whatever it finds.
		DeviceManager.buildPossibleConnectionList(timeout, replyImmediatelyIfAddress);
		return true;
	}


	// ble_Connect		Connects to the bluetooth device based on its address
	public boolean ble_Connect(String address, float timeout)
	{
		Log.i(TAG,"ble_Connect( " + address + ": "+timeout+" sec)");
		// Returns DeviceManager.connect's result directly.
		return DeviceManager.connect(address, timeout);
	}

	@Override
	public void ble_onDeviceConnectionLost(String address)
	{
		Log.i(TAG,"Calling Unity:"+unityObjectName+" -  _callback_ble_onDeviceLost");
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onDeviceLost", address);
	}
	
	@Override
	public void ble_onEnterNfcSleepMode(String address)
	{
		Log.i(TAG,"Calling Unity:"+unityObjectName+" -  _callback_ble_onEnterNfcSleepMode");
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onEnterNfcSleepMode", address);		
	}
	

	@Override
	public void ble_onFoundDevices(String listAsJson)
	{
		Log.i(TAG,"Calling Unity:"+unityObjectName+" -  ble_onFoundDevices");
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onFoundDevices", listAsJson);
	}

	@Override
	public void ble_onDeviceBatteryLow(String address, float volts)
	{
		Log.i(TAG,"Calling Unity:"+unityObjectName+" -  _callback_ble_onDevicBatteryLow");
		// The payload joins the address and the voltage with "#": address "X" with 3.2f volts is
		// sent as "X#3.2".
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onDevicecBatteryLow", address+"#"+volts);
	}
	@Override
	public void ble_onDiscoverError(String result)
	{
		Log.i(TAG,"Calling Unity:"+unityObjectName+" -  bluetooth_onDiscoverError");
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onDiscoverError", result);
	}

	@Override
	public void ble_onReadTag(String address, String uid, String uri, String mimeType, String sak, String atqa, String securityCode)
	{
		// A JSONException stops the puts where it occurs, but whatever fields were already added
		// are still sent.
		JSONObject resultOb=new JSONObject();
		try {
			resultOb.put("address", address);
			resultOb.put("uid", uid);
			resultOb.put("uri", uri);
			resultOb.put("mimeType", mimeType);
			resultOb.put("SAK", sak);
			resultOb.put("ATQA", atqa);
			resultOb.put("securityCode", securityCode);
		} catch (JSONException e) {e.printStackTrace();}		
			
		// The security code is kept out of the log
		Log.i(TAG,"Calling Unity: bluetooth_onReadTag: address=" + address + " uid=" + uid);
		// The replace removes every backslash from the serialised JSON, including the ones
		// org.json puts before "/" characters, so a uri "a/b" arrives as a/b rather than a\/b.
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onReadTag", resultOb.toString().replace("\\", ""));
	}
	
	@Override
	public void ble_onTagAppear(String deviceAddress, String uid)
	{
		// This payload and the tag-gone one below are sent without removing backslashes.
		JSONObject resultOb=new JSONObject();
		try {
			resultOb.put("address", deviceAddress);
			resultOb.put("uid", uid);
		} catch (JSONException e) {e.printStackTrace();}		
			
		Log.i(TAG,"Calling Unity: bluetooth_onTagAppear: " + resultOb.toString());
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onTagAppear", resultOb.toString());		
	}
	
	@Override
	public void ble_onDeviceConnected(String deviceAddress)
	{
		// Plain address string, with no JSON wrapping.
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onDeviceConnected", deviceAddress);		
	}
	
	@Override
	public void ble_onDeviceConnectFailed(String deviceAddress)
	{
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onDeviceConnectFailed", deviceAddress);		
	}	
	
	@Override
	public void ble_onTagGone(String address, String uid)
	{
		JSONObject resultOb=new JSONObject();
		try {
			resultOb.put("address", address);
			resultOb.put("uid", uid);
		} catch (JSONException e) {e.printStackTrace();}		
			
		Log.i(TAG,"Calling Unity: bluetooth_onTagGone: " + resultOb.toString());
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onTagGone", resultOb.toString());
	}	
	
	@Override
	public void ble_onDebugMessage(String debugMessage)
	{
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_ble_onDebugMessage", debugMessage);
	}

	////////////////////////////////////////////////////////////////////////////
	// GET TOY Callbacks
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void GetToy_Event_Succeeded(String toyCode, JSONObject toyInfo)
	{
		// Send on to unity
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetToy_Succeded", toyInfo.toString());
	}
	@Override
	public void GetToy_Event_Error(String errorinfo)
	{
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetToy_Error", errorinfo);
	}
	@Override
	public void GetToy_Event_Failed(String toyCode, int httpResultCode, String info)
	{		
		// The payload holds only resultCode and message, not toyCode: for example 404 and "not
		// found" give {"resultCode":404,"message":"not found"}. If a JSONException occurs, nothing
		// is sent.
		JSONObject resultOb = new JSONObject();		
		try {
			resultOb.put("resultCode", httpResultCode);
			resultOb.put("message", info);			
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetToy_Fail", resultOb.toString().replace("\\", ""));
		} catch (JSONException e) {return;}
	}		
	////////////////////////////////////////////////////////////////////////////
	// CLAIM TOY Callbacks
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void Claim_Event_Error(String errorString)
	{		
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onClaimToy_Error", errorString);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void Claim_Event_Succeeded(String code, String extraData, JSONObject jo)
	{
		// The extra data is added to the server's own JSONObject, which is modified in place; the
		// message is sent even if the put fails.
		try
		{
			jo.put("extraData", extraData);
		}
		catch (JSONException e) {e.printStackTrace();}		
		// Send to unity	
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onClaimToy_Succeeded", jo.toString());
	}

	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void Claim_Event_Failed(String code, String extraData, int resultCode, String strResponse)
	{
		Log.e(TAG, "Calling Unity " + "_callback_onClaimToy_Fail");

		// The payload carries toyCode, resultCode, message and extraData, with backslashes
		// removed; if a JSONException occurs, nothing is sent.
		JSONObject resultOb=new JSONObject();
		try {
			resultOb.put("toyCode", code);
			resultOb.put("resultCode", resultCode);
			resultOb.put("message", strResponse);
			resultOb.put("extraData", extraData);
			
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onClaimToy_Fail", resultOb.toString().replace("\\", ""));
		} catch (JSONException e) {return;}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// GET OWNED TOYS Callbacks 
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void GetOwnedToys_Event_Error(String errInfo)
	{
		Log.e(TAG, "Calling Unity `");
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetOwnedToys_Error", errInfo);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void GetOwnedToys_Event_Succeeded(String ownerID, JSONArray arry)
	{
		// The array is serialised as it stands, with no backslashes removed.
		Log.i(TAG, "Sending message to Unity");
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetOwnedToys_Succeeded", arry.toString());
	}
	
	@Override
	public void GetOwnedToys_Event_Failed(String ownerID, int httpResultCode, String strResponse)
	{
		// The payload carries ownerID, resultCode and message.
		JSONObject resultOb = new JSONObject();
    
		try
		{	    
			resultOb.put("ownerID", ownerID);
			resultOb.put("resultCode", httpResultCode);
			resultOb.put("message", strResponse);			
			
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetOwnedToys_Failed", resultOb.toString());
		}
		catch (JSONException e) {
			// The unity callback will always be called
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetOwnedToys_Error", "Plugin error");
			return;
		}		
	}
	
	// =========================================  onNewIntent =============================================
	//          onNewIntent
	// ####################################################################################################
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		// Reached through the SINGLE_TOP pending intent while foreground dispatch is active;
		// intents without an EXTRA_TAG go straight to the base class.
		Log.i(TAG, "onNewIntent @ "+System.currentTimeMillis());
    	TagInfo newTagInfo = null;
    	
		Tag nfcTag = newIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (nfcTag != null)
		{		 
			Log.i(TAG, "Tag.id = " + Utilities.dumpBytes(nfcTag.getId())  + "   @  " + System.currentTimeMillis());
             
             try {
            	 // A FormatException and a null result are both logged, and the method returns
            	 // before anything is sent to Unity.
            	 newTagInfo = TagInfo.create(nfcTag, newIntent);            	 
            } catch (FormatException e) {
            	e.printStackTrace();
            	Log.e(TAG, "Failed to read tag.");
            	return;
            }  
            if (newTagInfo == null)
            {
                Log.e(TAG, "Error reading tag");
                return;
            }            
            Log.i(TAG, "new tag info created");
            
			// Callback to the user
           	UnityPlayer.UnitySendMessage(unityObjectName, "_callback_nfc_onSawTag", newTagInfo.uidAsString);
           	Log.i(TAG, "unity message sent");
                
           	// Call the claim implementation
            Claim.claimToy(newTagInfo.uidAsString + "#" + newTagInfo.securityCode, newTagInfo.uidAsString, myInst);
          	Log.i(TAG, "Claim toy called");	
		}
		
		// important:  call the original message
		super.onNewIntent(newIntent);
	}

	
	
	////////////////////////////////////////////////////////////////////////////
	// REMOVE TOY Callbacks
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void Remove_Event_Error(String errInfo)
	{
		Log.i(TAG, "Remove_Event_Error");
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onRemoveToy_Error", errInfo);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void Remove_Event_Succeeded(String toyCode)
	{
		Log.i(TAG, "Remove_Event_Succeeded");
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onRemoveToy_Succeeded", toyCode);
	}

	////////////////////////////////////////////////////////////////////////////
	@Override
	public void Remove_Event_Failed(String toyCode, int resultCode, String strResponse)
	{
		Log.i(TAG, "Remove_Event_Failed");
		JSONObject resultOb=new JSONObject();
		try {
			resultOb.put("toyCode", toyCode);
			resultOb.put("resultCode", resultCode);
			resultOb.put("message", strResponse);
			// The payload carries toyCode, resultCode and message, with backslashes removed; if a
			// JSONException occurs, nothing is sent.
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onRemoveToy_Fail", resultOb.toString().replace("\\", ""));
		} catch (JSONException e) {return;}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// GET STATUS Callbacks
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void GetStatus_Event_Error(String errInfo)
	{
		// ok...
		// nothing in bittoys needs to know about GetStatus callbacks
		// so lets throw them away
	}
	@Override
	public void GetStatus_Event_Succeeded(JSONObject jo)
	{
		// ok...
		// nothing in bittoys needs to know about GetStatus callbacks
		// so lets throw them away
	}
	@Override
	public void GetStatus_Event_Failed(int resultCode, String strResponse)
	{
		// ok...
		// nothing in bittoys needs to know about GetStatus callbacks
		// so lets throw them away
	}

	////////////////////////////////////////////////////////////////////////////
	// GET CUSTOM DATA Callbacks
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void GetCustomData_Event_Succeeded(String toyCode, JSONObject customDataJson)
	{
		JSONObject resultOb=new JSONObject();
		try {			
			// The custom data goes in as a string, so it arrives escaped inside the payload and
			// Unity must parse it a second time: {"a":1} for toy T is sent as
			// {"customDataJson":"{\"a\":1}","btid":"T"}.
			resultOb.put("customDataJson", customDataJson.toString());
			resultOb.put("btid", toyCode);
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetCustomData_Succeded", resultOb.toString());
		}
		catch (JSONException e) {return;}
	}
	
	@Override
	public void GetCustomData_Event_Error(String btid, String errorString)
	{
		JSONObject resultOb=new JSONObject();
		try {			
			resultOb.put("message", errorString);
			resultOb.put("btid", btid);
			// The message and btid are sent with backslashes removed; if a JSONException occurs,
			// nothing is sent.
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetCustomData_Error", resultOb.toString().replace("\\", ""));
		}
		catch (JSONException e) {return;}
	}

	@Override
	public void GetCustomData_Event_Failed(String btid, int resultCode, String strResponse)
	{		
		JSONObject resultOb=new JSONObject();
		try {			
			// The payload carries resultCode, message and btid, with backslashes removed.
			resultOb.put("resultCode", resultCode);
			resultOb.put("message", strResponse);
			resultOb.put("btid", btid);			
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onGetCustomData_Fail", resultOb.toString().replace("\\", ""));
		}
		catch (JSONException e) {return;}		
	}

	////////////////////////////////////////////////////////////////////////////
	// PUT CUSTOM DATA Callbacks
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void PutCustomData_Event_Succeeded(String btid, JSONObject customDataJson)
	{		
		try {			
			// btid is added to the server's object in place, and the message is sent even if that
			// put fails.
			customDataJson.put("btid", btid);
		} catch (JSONException e) {	e.printStackTrace(); }		
		
		UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onPutCustomData_Succeded", customDataJson.toString());
	}
	
	@Override
	public void PutCustomData_Event_Error(String btid, String errorString)
	{
		// Sent without removing backslashes; a JSONException is only printed, and no message is
		// sent.
		JSONObject resultOb=new JSONObject();
		try {			
			resultOb.put("message", errorString);
			resultOb.put("btid", btid);
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onPutCustomData_Error", resultOb.toString());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void PutCustomData_Event_Failed(String btid, int resultCode, String strResponse, String curCustomDataJson)
	{
		JSONObject resultOb=new JSONObject();
		try {			
			// Adds the custom data currently held for the toy, as a string under
			// currentCustomDataJson, beside resultCode, message and btid.
			resultOb.put("resultCode", resultCode);
			resultOb.put("message", strResponse);
			resultOb.put("btid", btid);
			resultOb.put("currentCustomDataJson", curCustomDataJson);
			UnityPlayer.UnitySendMessage(unityObjectName, "_callback_onPutCustomData_Fail", resultOb.toString().replace("\\", ""));
		}
		catch (JSONException e) {return;}		
	}
	
}
