/*
 * Claims a toy for the current user by posting to the server on a background thread and reporting
 * the result through EventHandler callbacks. claimToy checks that Core has been initialized and
 * then builds a ClaimToyTask, whose constructor starts an AsyncTask straight away. The background
 * step parses the scanned ID, posts the toy metadata and returns a JSON string from
 * Utils.buildHttpResultOb. onPostExecute reads resultCode and body from that string and calls the
 * succeeded, failed or error callback. Core.init must run before any claim.
 */
package co.lanvolor.uberplugin.platform;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Claim 
{
	final static String TAG = "BitToys_"+Claim.class.getSimpleName();

	/**
	 * Callbacks run from onPostExecute, except that Claim_Event_Error is also called synchronously
	 * by claimToy when Core is not initialized.
	 */
	public interface EventHandler 
	{
		public abstract void Claim_Event_Failed(String toyCode, String extraData, int errorCode, String errorString);   
		public abstract void Claim_Event_Succeeded(String toyCode, String extraData, JSONObject json);    
		public abstract void Claim_Event_Error(String errorString);
	}

	
	/**
	 * Passed to Utils.CreateHTTPClient in milliseconds, so eight seconds.
	 */
	private static final int requestTimeoutMS = 8000;

	/**
	 * Returning true only means the request was started; the outcome arrives later through
	 * handler. On the false path the handler is called before returning.
	 */
	public static boolean claimToy(String code, String extraData, final EventHandler handler)
	{
		Log.i(TAG,"claimToy("+code+")");

		if (!Core.isInitialized())
		{
			handler.Claim_Event_Error("Core not initialized");
			return false;
		}
	
		new ClaimToyTask(code,extraData,Core.getUserUniqueID(),handler);
	
		return true;
	}

	static class ClaimToyTask 
	{
		String toyCode;
		String extraData;
		String userUID;

		/**
		 * Runs on the background thread. An ID with "?" is split by Utils into an httpPrefix and a
		 * code. An ID with "#" gives code and security code, so "ABC#XYZ" yields toyCode ABC and
		 * securityCode XYZ. Any other ID is used whole as the code. Returns null if the response
		 * cannot be turned into a result, and lets IOException from execute propagate.
		 */
		final String claimToy(String ID,String uuid) throws IOException 
		{
			Log.i(TAG,"ID="+ID);
			String toyCode = "";
			String httpPrefix = "";
			String securityCode = "jason";
			boolean isQR = false;
			
			if (ID.contains("?"))
			{
				httpPrefix = Utils.stripQueryFromURL(ID);
				toyCode = Utils.getQueryFromURL(ID);
				isQR = true;
			}
			else if (ID.contains("#"))
			{
				Log.i(TAG,"# FOUND");
				// String.split drops trailing empty strings, so "ABC#" gives one element and the
				// default security code stays.
				String splitString[] = ID.split("#");
				toyCode = splitString[0];
				if (splitString.length>1)
				{
					securityCode = splitString[1];
				}
				isQR = false;
			}
			else
			{
				toyCode = ID;		
				isQR = true;
			}
			
			if (isQR)
			{
				Log.i(TAG,"toyCode = "+toyCode+"  prefix = "+httpPrefix);
			}
			else
			{
				Log.i(TAG,"toyCode = "+toyCode+"  sec = "+securityCode);
			}

			// Initiate the HTTP client
			HttpClient client = Utils.CreateHTTPClient(requestTimeoutMS);
			// Initiate the POST object
			HttpPost post = Utils.CreateHttpPostOb(Core.getUrl()+"/owners/"+uuid+"/toys/toy_code="+toyCode,true);

			Log.i(TAG,"URL="+post.getURI().toString());

			// Initiate the data to be posted
			JSONObject data = new JSONObject();
			
			// The metadata carries exactly one key: httpPrefix for the "?" and plain forms,
			// securityCode for the "#" form.
			JSONObject metaDataOb = new JSONObject();			
			try 
			{
				if (isQR)
				{
					metaDataOb.put("httpPrefix", httpPrefix);
				}
				else
				{
					metaDataOb.put("securityCode", securityCode);
				}
				
				data.put("toyMetadata", metaDataOb);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String dataString = Utils.prepareJSONObjectForWrite(data);

			Log.i(TAG,"Data="+dataString);

			// Post the JSON object to the server
			post.setEntity(new StringEntity(dataString));
			HttpResponse response = client.execute(post);

			Log.i(TAG,"response="+response.getStatusLine().toString());


			Log.i(TAG, "Status code = "
					+ Integer.toString(response.getStatusLine().getStatusCode()));

			JSONObject result = null;
			// Starts empty so a missing or zero-length response body still produces a result
			// object that holds toyCode.
			JSONObject object = new JSONObject();

			Log.i(TAG,"$$$$$$$$$$$$$$$$$$$$$$$$ toyCode = "+toyCode);
			try 
			{

				if (response.getEntity() != null) 
				{
					// Get the content into a string
					String content = Utils.readInputStreamToString(
							response.getEntity().getContent());
					
					Log.i(TAG,"content string = "+content);
					if (content.length() > 0) {


						// Parse the content
						object = new JSONObject(content);
					}
				}

				Log.i(TAG,"Adding ToyCode to JSON = "+toyCode);
				// This is the parsed code, not the raw ID that the callbacks receive.
				object.put("toyCode", toyCode);
			
				result = Utils.buildHttpResultOb(
						response.getStatusLine().getStatusCode(), response
						.getStatusLine().toString(), object);

			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException ");
			} catch (JSONException e) {
				Log.e(TAG, "JSonException: " + e.toString());
			}

			// Reached after an IllegalStateException or JSONException; onPostExecute then reports
			// a failure with code 0.
			if (result == null) {
				return null;
			}
			Log.i(TAG, "C");
			return result.toString();
		}

		/**
		 * Starting the AsyncTask here means constructing the object is enough to send the request;
		 * claimToy keeps no reference to it.
		 */
		ClaimToyTask(String code, String extra, String userID, final EventHandler handler) 
		{
			toyCode = code;
			userUID = userID;
			extraData = extra;
			Log.i(TAG, "ClaimToy task");

			// Perform the HTTP request only on a new thread
			new AsyncTask<Void, Void, String>() 
			{
				@Override
				protected String doInBackground(Void... params) 
				{
					try 
					{
						Log.i(TAG, "Trying to claim toy...");
						// Both caught exception types become null, which onPostExecute treats as
						// an unknown failure.
						return claimToy(toyCode,userUID);
					} 
					catch (IOException | IllegalArgumentException e) 
					{
						Log.e(TAG, "Unable to claim toy " + toyCode+ " "
						+ e.getMessage());
						return null;
					}
				}

				@Override
				protected void onPostExecute(String toyData) {

					if (toyData==null)
					{
						handler.Claim_Event_Failed(toyCode,extraData,0,"Unknown error");
						return;
					}

					try
					{
						JSONObject result = new JSONObject(toyData);

						// A result missing resultCode or body throws JSONException and ends in
						// Claim_Event_Error rather than a failure callback.
						int resultCode = result.getInt("resultCode");
						String bodyString = result.getString("body");

						JSONObject bodyOb = new JSONObject(bodyString);

						// Only exactly 200 counts as success; any other code, 201 included, takes
						// the failure path.
						if (resultCode == 200) 
						{
							handler.Claim_Event_Succeeded(toyCode,extraData,bodyOb);
						} 
						else 
						{
							// Later sources override the message: the body's "error" replaces it,
							// and on 403 an appRedirectUrl replaces that. For example, 403 with
							// body {"error":"e","appRedirectUrl":"u"} reports "u".
							String errorString = result.getString("message");
							if ((bodyOb != null) && (bodyOb.has("error"))) 
							{
								errorString = bodyOb.getString("error");
							}
							if (resultCode==403)
							{
								// on a 403 the body may carry a redirect URL, which is reported instead of the error
								Log.i(TAG,"GOT A 403");
								if (bodyOb.has("appRedirectUrl"))
								{
									errorString = bodyOb.getString("appRedirectUrl");
									Log.i(TAG,"appRedirectURL = "+errorString);
								}
								else
								{
									Log.i(TAG,"No appRedirectUrl");
								}
							}
							
							Log.i(TAG,"ERROR STRING = "+errorString);
							handler.Claim_Event_Failed(toyCode,extraData,resultCode,errorString);
						}
					} 
					catch (JSONException e) 
					{
						handler.Claim_Event_Error("Unknown error");
					}
				}
			}.execute();
		}
	}
}
