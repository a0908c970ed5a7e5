/*
 * Fetches one toy record from the server in the background and reports the outcome through an
 * EventHandler. getToy checks Core, then constructs a GetToyTask, whose constructor starts an
 * AsyncTask. Its background step turns the scanned id into a toy code, sends an authenticated GET
 * and wraps the status and body with Utils.buildHttpResultOb. Its post-execute step parses that
 * wrapper and picks Succeeded, Failed or Error. Toy converts to and from the same five-key JSON
 * shape.
 */
package co.lanvolor.uberplugin.platform;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class GetToy {
	static final String	TAG = "BitToys_" + GetToy.class.getSimpleName();

	// TODO: Make this settable.
	private final static int requestTimeoutMS = 8000;
	
	/**
	 * Error is used for an uninitialized Core or an unparsable result, Failed carries the HTTP
	 * code (0 when no wrapper was produced), and Succeeded carries the parsed response body.
	 */
	public static interface EventHandler {
		public void GetToy_Event_Succeeded(String toyID, JSONObject resultToy);
		public void GetToy_Event_Failed(String toyID, int resultCode, String reason);
		public void GetToy_Event_Error(String reason);
	}

	public static class Toy {
		 public String bitToysId;
		 public String styleId;
		 public String skuId;
		 public String customData;
    	 public String ownerId;
    	 
    	 /**
    	  * A JSONException while filling the object makes this return an empty string rather than
    	  * throw.
    	  */
    	 public String asJSONString() {
    		 JSONObject ob = new JSONObject();
    		 try {
    			 ob.put("bitToysId", bitToysId);    			 
    			 ob.put("styleId", styleId);
    			 ob.put("skuId", skuId);
    			 ob.put("customData", customData);
    			 ob.put("ownerId", ownerId);
    		 }
    		 catch (JSONException e) { 
    			 return "";
    	 }
    	return ob.toString();
    }

    /**
     * All five keys must be present and readable as strings, and they are assigned in order, so a
     * failure on skuId returns false with bitToysId and styleId already overwritten.
     */
    public boolean readFromJSON(JSONObject ob) {
       	try {
       		this.bitToysId = ob.getString("bitToysId");
       		this.styleId = ob.getString("styleId");
       		this.skuId = ob.getString("skuId");
       		this.customData = ob.getString("customData");
       		this.ownerId = ob.getString("ownerId");
       	}
       	catch (JSONException e) {
       		return false;
       	}    		
    	return true;
    }   		
}
    	
	/**
	 * When Core is not ready this reports Error on the caller's thread and returns false;
	 * otherwise it returns true at once and the outcome arrives later from onPostExecute.
	 */
	public static boolean getToy(String toyID, EventHandler callback) {
		Log.i(TAG, "getToy()");
		if (!Core.isInitialized()) {
			Log.e(TAG, "Core not initialized");
			callback.GetToy_Event_Error("Core not initialized");
			return false;
		}
				
		Log.i(TAG, "Creating new GetToyTask");
        // The constructor starts the AsyncTask itself, so no reference to the task is kept.
        new GetToyTask(toyID, callback);

        return true;
    }
	
	static class GetToyTask {
        String toyID;

	    /**
	     * Runs on the background thread. IOException from the request and IllegalArgumentException
	     * from URI creation propagate to doInBackground.
	     */
	    final String getToy(String id) throws IOException {
	    	
	    	Log.i(TAG, "ID=" + id);
	    	String httpPrefix   = "";
	    	String securityCode = "jason";
	    	String toyCode     = "";
	    	boolean isQR       = false;
	    	String toysURL 		= "";
	    	
	    	// See if it's a qr code or not.  Qr code url will have a question mark
	    	if (id.contains("?")) {
	    		// Remove query from the URL
	    		httpPrefix = Utils.stripQueryFromURL(id);
	    		// Get the query
	    		toyCode = Utils.getQueryFromURL(id);    		
	    		// A '?' takes priority over '#': "host/t?AB12" gives toyCode "AB12" and prefix
	    		// "host/t".
	    		isQR = true;
	    		
	    	}
	    	else 
	    	if (id.contains("#")) {
	    		Log.i(TAG, "# FOUND");
	    		// "AB12#XY" splits into toyCode "AB12" and "XY"; "AB12#" splits into one element
	    		// only.
	    		String[] splitString = id.split("#");
	    		toyCode = splitString[0];

	    		if (splitString.length > 1)
	    			securityCode = splitString[1];

	    		isQR = false;
	    	}
	    	else {
	    		toyCode     = id;
	    		isQR     = true;
	    	}
	    	
	    	
	    	if (isQR)
	    		Log.i(TAG, "toyCode = " + toyCode + "  prefix = " + httpPrefix);
	    	else
	    		Log.i(TAG, "toyCode = " + toyCode + "  sec = " + securityCode);
	    	
	    	// Only a connection timeout is configured, so requestTimeoutMS bounds connecting, not
	    	// waiting for the reply.
	    	HttpClient httpClient = Utils.CreateHTTPClient(requestTimeoutMS);
	    	
	    	// Request is of form:
	        //    /toys/toy_code=<toy code>?callerId=<user id>
	    	
	    	// TODO: better escaping of passed in data.
	    	
	    	if (isQR) 
	    		toysURL = Core.getUrl() + "/toys/toy_code=" + toyCode + "?callerId=" + Core.getUserUniqueID();
	    	else 
	    		toysURL = Core.getUrl() + "/toys/toy_code=" + toyCode + "?callerId=" + Core.getUserUniqueID();
	    	
	        // toyCode goes into the URL unescaped, so it must already be valid URI text or
	        // URI.create throws, which is reported as a failure with code 0.
	        HttpGet httpGetOb = Utils.CreateHttpGetOb(toysURL);
	        Log.i(TAG, "URL=" + httpGetOb.getURI().toString());
	        HttpResponse response = httpClient.execute(httpGetOb);
	        
	        Log.i(TAG, "response=" + response.getStatusLine().toString());
	        Log.i(TAG, "Status code = " + Integer.toString(response.getStatusLine().getStatusCode()));

	        String contentString = "";
	        JSONObject result = null;

	        // Without an entity the body stays "", which a 200 reply later fails to parse as an
	        // object, giving Error.
	        if (response.getEntity() != null) {
		        contentString = Utils.readInputStreamToString(response.getEntity().getContent());
	       		Log.i(TAG, "Content string = " + contentString);
	       	}

	       	// The Apache status line begins with "HTTP/", so the body text is stored as-is unless
	       	// it starts with '['; it is parsed only in onPostExecute.
	       	result = Utils.buildHttpResultOb(response.getStatusLine().getStatusCode(),
	        		response.getStatusLine().toString(),
	        		contentString);
	       	if (result == null) return null;
           Log.i(TAG, "Got past BRO: " + result.toString());
        	return result.toString();
	    }
	    
    	GetToyTask(String toyCode, final EventHandler handler) {
    	    toyID = toyCode;

    		Log.i(TAG, "GetToyTask task");
    	    new AsyncTask<Void, Void, String>() {
	            protected String doInBackground(Void... params) {
	            	try {
	            		return getToy(toyID);
	                } catch (IOException | IllegalArgumentException e) {
	                	Log.e(TAG, "Unable to get toy " + 
	                			toyID + " " + e.getMessage());
	                    return null;
	                }
	            }

	        	// Null means the request threw or the wrapper could not be built.
	        	protected void onPostExecute(String toyData) {
	        		if (toyData == null) {
	        			handler.GetToy_Event_Failed(toyID, 0, "Unknown error");
	        			return;
	        		}

	        		try {
	            		Log.i(TAG, "TD=" + toyData);
	        			JSONObject result = new JSONObject(toyData);
	        			
	        			int resultCode = result.getInt("resultCode");

	        			// Only exactly 200 is success; any other code, including other 2xx, goes
	        			// to Failed with the status line as the message.
	        			if (resultCode == 200) {
	        				Log.i(TAG, "Pre get body");
	        				if (result.has("body")) {
	        					Log.i(TAG, "HAS ob - HI THERE");
	        				} else {
	        					Log.i(TAG, "doesn't HAS ob");
	        				}
	        				// getString throws if body is missing and new JSONObject throws on
	        				// non-object text such as ""; both land in the catch as Error.
	        				String bodyString = result.getString("body");

	        				JSONObject bodyOb = new JSONObject(bodyString);
	        				handler.GetToy_Event_Succeeded(toyID,
	        						bodyOb);
	        			} else {
	        				String errorString = result.getString("message");
	        				handler.GetToy_Event_Failed(toyID,
	        					resultCode,
	        					errorString);
	        			}
	        		
	        		} catch (JSONException e) {
	        			Log.e(TAG, "Exception getting result: " + e.toString());
	        			handler.GetToy_Event_Error("Unknown error");
	        		}
        	}
    	}.execute();
	}
	}
}
