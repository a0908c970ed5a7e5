/*
 * Deletes one of the current user's toys through an authenticated HTTP DELETE in the background
 * and reports the outcome through an EventHandler. removeToy checks Core, then builds a
 * RemoveToyTask carrying the user id. The task's constructor starts an AsyncTask. Its background
 * step builds the URL from either a bittoys id or a toy code, and its post-execute step maps the
 * wrapped result to Succeeded, Failed or Error.
 */
package co.lanvolor.uberplugin.platform;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.json.JSONException;
import org.json.JSONObject;

public class Remove {
	static final String TAG = "BitToys_" + 
			Remove.class.getSimpleName();

	// TODO: Make this settable.
	private final static int requestTimeoutMS = 8000;

	public static interface EventHandler {
		public void Remove_Event_Succeeded(String bittoysId);
		public void Remove_Event_Failed(String bittoysId, int resultCode, String reason);
		public void Remove_Event_Error(String reason);
	}

	public static boolean removeToy(String objectCode, boolean isBTID, EventHandler callback) {
		Log.i(TAG, "removeToy(" + objectCode + ")");

		if (!Core.isInitialized()) {
			callback.Remove_Event_Error("Core not initialized");
			return false;
		}

		// The user id is read here on the calling thread and held by the task for the URL.
		new RemoveToyTask(objectCode, Core.getUserUniqueID(), isBTID, callback);
		return true;
	}

	static class RemoveToyTask {
	        String objectCode;
	        String userUID;	
	        boolean	isBTID;	

		/**
		 * The path uses the task's objectCode and isBTID fields with user: code AB12 and isBTID
		 * false give /owners/<user>/toys/toy_code=AB12, while isBTID true gives
		 * /owners/<user>/toys/AB12.
		 */
		final String removeToy(String id, String user) throws IOException {

			Log.i(TAG, "ID=" + id);

			HttpClient httpClient = Utils.CreateHTTPClient(requestTimeoutMS);

			String finalUrlString = "";
			
			// DELETE /owners/{owner_id}/toys/{toy_id} 
			if (isBTID)
				finalUrlString = Core.getUrl() + "/owners/" + user + "/toys/" + objectCode;
			else
				finalUrlString = Core.getUrl() + "/owners/" + user + "/toys/toy_code=" + objectCode;
			
			HttpDelete httpDeleteOb = Utils.CreateHttpDeleteOb(finalUrlString);


			Log.i(TAG, "URL=" + finalUrlString);
			HttpResponse response = httpClient. execute(httpDeleteOb);

			Log.i(TAG, "response=" + response.getStatusLine().toString());
			Log.i(TAG, "Status code = " + Integer.toString(response.getStatusLine().getStatusCode()));
			JSONObject result = null;
			JSONObject bodyObject = new JSONObject();

			try {
				if (response.getEntity() != null) {
					String contentString = Utils.readInputStreamToString(response.getEntity().getContent());
					Log.i(TAG, "content string = " + contentString);

					// An empty body becomes {}. A body that is not a JSON object throws, which
					// leaves it {} and the result is built in the catch below.
					if (contentString.length() > 0)
						bodyObject = new JSONObject(contentString);
				}

				// The JSONObject overload serializes bodyObject, so body always holds object text,
				// at least "{}".
				result = Utils.buildHttpResultOb(response.getStatusLine().getStatusCode(),
						response.getStatusLine().toString(),
						bodyObject);
			} catch (IllegalStateException e) {
				// result stays null, so removeToy returns null and onPostExecute reports Failed
				// with code 0.
				Log.e(TAG, "IllegalStateException ");
			} catch (JSONException e) {
				Log.e(TAG, "JSonException: " + e.toString());
				result = Utils.buildHttpResultOb(response.getStatusLine().getStatusCode(),
						response.getStatusLine().toString(), bodyObject);
			}

			if (result == null) return null;
			Log.i(TAG, "C");
			return result.toString();
		}

		RemoveToyTask(String code, String userID, boolean btid, final EventHandler handler) {
			objectCode = code;
			isBTID = btid;
			userUID = userID;
			Log.i(TAG, "RemoveToyTask task");
			new AsyncTask<Void, Void, String>() {
				protected String doInBackground(Void... params) {
					try {
						Log.i(TAG, "Trying to remove object...");
						return removeToy(objectCode, userUID);
					} catch (IOException | IllegalArgumentException e) {
						Log.e(TAG, "Unable to remove object " + 
								objectCode + " " + e.getMessage());
						return null;
					}
				}

				protected void onPostExecute(String toyData) {
					if (toyData == null) {
						handler.Remove_Event_Failed(objectCode, 0, "Unknown error");
						return;
					}

					try {
						JSONObject result = new JSONObject(toyData);

	        			int resultCode = result.getInt("resultCode");
	        			
	        			// removeToy always stores object text here, so this parse succeeds for any
	        			// wrapper it built.
	        			String bodyString = result.getString("body");
	        			JSONObject bodyOb = new JSONObject(bodyString);

	        			// Tag the body with the removed code and whether it is a bittoys id.
	        			bodyOb.put("code", objectCode);
	        			bodyOb.put("isBTID", isBTID);

	        			// Only 200 is success. Other codes report the status line, replaced by the
	        			// body's "error" field when present: {"error":"not owner"} yields "not
	        			// owner".
	        			if (resultCode == 200) {
	        				handler.Remove_Event_Succeeded(objectCode);
	        			} else {
	        				String errorString = result.getString("message");
	        				if ((bodyOb != null) && (bodyOb.has("error")))
	        					errorString = bodyOb.getString("error");
                           	Log.i(TAG, "ERROR STRING = " + errorString);

	        				handler.Remove_Event_Failed(objectCode,
	        					resultCode,
	        					errorString);
	        			}
	        		} catch (JSONException e) {
	        			// Reached when the wrapper lacks resultCode, body or message.
	        			handler.Remove_Event_Error("Unknown error");
	        		}
	        	}
	    	}.execute();
		}	
	}
}
