/*
 * Holds process-wide static settings shared with Claim: user ID, application ID, server URL,
 * reader feature flags, authentication key and the app's signing-certificate fingerprint. init
 * resets the initialized flag, stores the IDs and URL, and computes the fingerprint from the
 * package signatures. config fills the flags and key from a JSON string. isInit gates
 * getApplicationID and getUserUniqueID, while the set methods change values without touching it.
 * getUrl is also read from Claim's background thread.
 */
package co.lanvolor.uberplugin.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Core 
{
	private final static String TAG = "BitToys_"+Core.class.getSimpleName();
	private static String userUniqueID = "";
	private static String applicationID = "";
	
	/**
	 * Set only by init and cleared only by shutdown.
	 */
	private static boolean isInit = false;
	
	private static String signatureFingerprint = "";
	
	private static String serverURL = "https://platform.example/api";
	private static String authenticationKey = "";
	
	private static boolean usesQR = false;
	private static boolean usesNativeNFC = false;
	private static boolean usesBluetoothReader = false;
	private static boolean usesAudioTag = false;
	
	
	public static boolean doesUseQR()
	{
		return usesQR;
	}
	
	public static boolean doesUseNativeNFC()
	{
		return usesNativeNFC;
	}
	
	public static boolean doesUseBluetoothReader()
	{
		return usesBluetoothReader;
	}
	
	public static boolean doesUseAudioTag()
	{
		return usesAudioTag;
	}
	
	public static String getAuthenticationKey()
	{
		return authenticationKey;
	}
	
	/**
	 * isInit is set before the signature lookup, so a false return from a failed package lookup
	 * still leaves the IDs stored and Core initialized. A null context skips the fingerprint,
	 * leaving it empty and logging an error.
	 */
	public static boolean init(String uuid,String appID,String serverURLin, Context context)
	{
		shutdown();
		signatureFingerprint = "";

		userUniqueID = uuid;
		applicationID = appID;
		serverURL = serverURLin;
		isInit = true;
		
		Log.i(TAG,"init()");

		// if we get a context, use that to let the user know which signature is being employed.
		if (context!=null)
		{
			Signature signatures[];

			try {
				PackageInfo ourInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
				signatures = ourInfo.signatures;
			} catch (PackageManager.NameNotFoundException e) {
				// This is impossible, as we're looking up our own details.
				Log.e(TAG,"Failed to get signatures");
				return false;
			}



			// Each signature overwrites the fingerprint, so with several signatures the last one
			// wins.
			for (Signature sig: signatures)
			{
				
				if (signatureFingerprint.length()>0)
				{
					Log.e(TAG,"Extra signature found!");
				}
				
				MessageDigest md;
				try {
					md = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					// If MD5 is unavailable the loop stops and the fingerprint keeps its previous
					// value.
					break;
				}
				md.update(sig.toByteArray());
				byte[] digestByteArray = md.digest();

				// Builds colon-separated hex pairs with no colon after the last byte, uppercased
				// below: bytes 0x0a, 0xff give "0A:FF", and a 16-byte MD5 digest gives 47
				// characters.
				int i=0;

				StringBuilder sb = new StringBuilder();
				for (byte b : digestByteArray )
				{
					if (i==digestByteArray.length-1)
					{
						sb.append(String.format("%02x", b & 0xff));
					}
					else
					{
						sb.append(String.format("%02x:", b & 0xff));	
					}
					i++;

				}

				signatureFingerprint = sb.toString().toUpperCase();
				
				Log.i(TAG,"As string = "+signatureFingerprint);
			}
		}
		
		Log.i(TAG,"UBERPLUGIN online");
		
		if (signatureFingerprint.length()==0)
		{
			Log.e(TAG,"No signature found!");
		}
		
		return true;
	}
	
	/**
	 * Only the first letter matters: "True" or "t" give true and "false" gives false. A missing
	 * key or any other text, such as "yes", returns def.
	 */
	static boolean getJsonTextBool(JSONObject ob, String arg, boolean def) throws JSONException
	{
		if (!ob.has(arg))
		{
			Log.i(TAG,"value not found: "+arg);
			return def;
		}
		
		String val = ob.getString(arg);
		
		if (val.startsWith("T") || val.startsWith("t"))
		{
			return true;
		}
		else if (val.startsWith("F") || val.startsWith("f"))
		{
			return false;
		}
		return def;
	}
	
	public static boolean setServer(String url)
	{
		Log.i(TAG,"Server set to: "+url);
		serverURL = url;
		return true;
	}
	
	public static boolean setAppID(String id)
	{
		Log.i(TAG,"AppID  set to: "+id);
		applicationID = id;
		return true;
	}
	

	public static boolean setUserID(String id)
	{
		Log.i(TAG,"UserID  set to: "+id);
		userUniqueID = id;
		return true;
	}

	
	/**
	 * Flags absent from the JSON become false. A missing authenticationKey throws after the flags
	 * are already assigned, so the key keeps its old value. Invalid JSON changes nothing, and the
	 * method returns true in every case.
	 */
	public static boolean config(String jsonText)
	{
		try 
		{
			JSONObject ob;
			ob = new JSONObject(jsonText);
			
			usesQR =  getJsonTextBool(ob, "usesQR", false);
			usesNativeNFC =  getJsonTextBool(ob, "usesNativeNFC", false);
			usesBluetoothReader =  getJsonTextBool(ob, "usesBluetoothReader", false);
			usesAudioTag =  getJsonTextBool(ob, "usesAudioTag", false);
			authenticationKey = ob.getString("authenticationKey");
			
			Log.i(TAG,"usesQR= "+usesQR);
			Log.i(TAG,"usesNativeNFC = "+usesNativeNFC);
			Log.i(TAG,"usesBluetoothReader = "+usesBluetoothReader);
			Log.i(TAG,"usesAudioTag = "+usesAudioTag);
			Log.i(TAG,"AK set");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		
		return true;
	}
	
	
	/**
	 * The hashed form uses the current authenticationKey, so config should run first for it to
	 * match the intended key.
	 */
	public static String getSignatureFingerprint(boolean generateHash)
	{
		if (generateHash)
		{
			return Utils.genHmac(signatureFingerprint, authenticationKey);
		}
		else
		{
			return signatureFingerprint;
		}
	}
	
	public static String getApplicationID() 
	{
		if (!isInitialized())
		{
			Log.e(TAG,"Core not initialized");
			return null;
		}
		
		return applicationID;
	}

	/**
	 * Returns null when not initialized; claimToy checks initialization before calling it.
	 */
	public static String getUserUniqueID() 
	{
		if (!isInitialized())
		{
			Log.e(TAG,"Core not initialized");
			return null;
		}

		return userUniqueID;
	}
	
	/**
	 * Only clears the flag; the stored IDs, URL and settings remain until overwritten.
	 */
	public static void shutdown()
	{
		isInit = false;
	}
	
	public static boolean isInitialized()
	{
		return isInit;
	}
	
	public static String getUrl()
	{
		return serverURL;
	}
}
