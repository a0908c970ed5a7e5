/*
 * Reads and writes a toy's custom data on the cloud server, reporting every outcome through an
 * EventHandler instead of return values. Each public entry checks Core initialization, then
 * constructs a task object whose constructor starts an AsyncTask at once. The network call runs in
 * doInBackground and turns the HTTP response into a JSON string built by Utils.buildHttpResultOb.
 * onPostExecute parses that string back and picks one callback: Succeeded for result code 200,
 * Failed for any other code or for no result at all (code 0), and Error when the JSON cannot be
 * read. Both tasks share TAG and the request timeout.
 */
package co.lanvolor.uberplugin.platform;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomData {
				//========================
				//===== PUBLIC LOGIC =====
				//========================

				public static interface EventHandler {
					/**
					 * Succeeded passes the parsed response body, Error carries a short reason with
					 * no HTTP code, and Failed carries the HTTP result code, or 0 when no response
					 * was produced.
					 */
					public void GetCustomData_Event_Succeeded(String bitID, JSONObject data);
					public void GetCustomData_Event_Error(String bitID, String extraMsg);
					public void GetCustomData_Event_Failed(String bitID, int resultCode, String message);

					public void PutCustomData_Event_Succeeded(String bitID, JSONObject data);
					public void PutCustomData_Event_Error(String bitID, String extraMsg);
					/**
					 * verboseMsg carries the server's error body re-serialized as JSON, or an
					 * empty string when no response was obtained.
					 */
					public void PutCustomData_Event_Failed(String bitID, int resultCode, String message, String verboseMsg);
				}

				/*
				 * Get custom data for a toy on the cloud.
				 * @param bitID id of the bit-toy
				 * @param ownerID The unique id of the player.
				 */
				public static boolean getCustomData(String bitID, String ownerID, EventHandler handler) {
					Log.i(TAG, "getCustomData()");

					// A true return only means the request was queued, and the data arrives later
					// through the handler. When Core is not ready, the Error callback runs
					// synchronously on the caller's thread, false is returned and no task is
					// created.
					if (!Core.isInitialized()) {
						Log.e(TAG, "Core not initialized");
						handler.GetCustomData_Event_Error(bitID, "Core not initialized");
						return false;
					}

					Log.i(TAG, "Creating new GetCustomData task");
					// Constructing the task is enough because its constructor calls execute, so
					// the reference is not kept.
					new GetCustomDataTask(bitID, ownerID, handler);
					return true;
				}


				/*
				 * Put custom data into toy on the cloud.
				 * @param bitID id of the bit-toy
				 * @param ownerID The unique id of the player.
				 * @param jsonDataString String of JSON object which we're writing to the cloud as custom data.
				 * @param replace If true the data is sent with PUT, otherwise with POST.
				 */
				public static boolean putCustomData(String bitID, String ownerID, String jsonDataString, boolean replace, EventHandler handler) {
					Log.i(TAG, "putCustomData()");

					// Same contract as getCustomData: false plus an immediate Error callback,
					// otherwise true and a later callback from the task.
					if (!Core.isInitialized()) {
						Log.e(TAG, "Core not initialized");
						handler.PutCustomData_Event_Error(bitID, "Core not initialized");
						return false;
					}

					Log.i(TAG, "Creating new PutCustomData task");
					new PutCustomDataTask(bitID, ownerID, jsonDataString, replace, handler);
					return true;
				}

				//=============================
				//===== PRIVATE CONSTANTS =====
				//=============================
				final static String TAG = "BitToys_" + CustomData.class.getSimpleName();
				/**
				 * Timeout in milliseconds handed to Utils.CreateHTTPClient for each request in
				 * this class; 8000 ms is 8 seconds.
				 */
				private static final int requestTimeoutMS = 8000;


				//GET CUSTOM DATA TASK

				static class GetCustomDataTask {
					/**
					 * Set by the constructor before the AsyncTask starts, because the background
					 * and completion steps read these fields rather than the constructor
					 * parameters.
					 */
					String bitID;
					String ownerID;

					/**
					 * Runs on the background thread. The URL is built from the field bitID and the
					 * user argument; for owner p1 and toy t9 it ends with
					 * /owners/p1/toys/t9/custom-data. Returns the serialized result object, or
					 * null when Utils.buildHttpResultOb gives none.
					 */
					final String getCustomData(String id, String user) throws IOException{
						Log.i(TAG, "ID="+id);

						HttpClient client = Utils.CreateHTTPClient(requestTimeoutMS);
						HttpGet getOb = Utils.CreateHttpGetOb(Core.getUrl() + "/owners/"+user+"/toys/"+ bitID+"/custom-data");

						Log.i(TAG, "URL=" + getOb.getURI().toString());
						HttpResponse resp = client.execute(getOb);
						Log.i(TAG, "response=" + resp.getStatusLine().toString());
						Log.i(TAG, "Status code = " + Integer.toString(resp.getStatusLine().getStatusCode()));


						JSONObject resultOb = null;

						String contentString = "";
						// A response without an entity leaves the content as an empty string
						// instead of null.
						if (resp.getEntity() != null) { 
							contentString = Utils.readInputStreamToString(resp.getEntity().getContent()); 
							Log.i(TAG, "Content string = " + contentString);
						}


						// onPostExecute later reads resultCode, body and message back from this
						// object by those keys.
						resultOb = Utils.buildHttpResultOb(resp.getStatusLine().getStatusCode(), resp.getStatusLine().toString(), contentString);

						if (resultOb == null) {
							return null;
						}

						Log.i(TAG, "Result object: " + resultOb.toString());

						return resultOb.toString();
					}

					GetCustomDataTask(String id, String user, EventHandler handler) {		
						this.bitID = id;
						this.ownerID = user;
						Log.i(TAG, "GetCustomDataTask");
						AsyncTask<Void, Void, String> getCustomDataTask = new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								try {
									// IOException from the network and IllegalArgumentException
									// both become a null result, which onPostExecute reports as
									// Failed with code 0.
									return getCustomData(bitID, ownerID);
								} catch (IOException | IllegalArgumentException e) {
									Log.e(TAG, "Unable to get custom data for BTID " + bitID + " " + e.getMessage());			    }
								return null;
							}


							// Runs on the main thread after doInBackground, so every callback from
							// here arrives on that thread.
							protected void onPostExecute(String toyData) {
								if (toyData == null) {
									handler.GetCustomData_Event_Failed(bitID, 0, "Unknown error");
									return;
								}

								try {
									Log.i(TAG, "TD="+toyData);
									JSONObject toyResult = new JSONObject(toyData);

									int resultCode = toyResult.getInt("resultCode");
									if (resultCode == 200) {
										//succeeded
										Log.i(TAG, "Pre get body");
										if (toyResult.has("body")) 
											Log.i(TAG, "HAS ob - HI THERE");
										else
											Log.i(TAG, "doesn't HAS ob");
										// The body must itself be a JSON object string. A missing
										// body, or one that is not an object, throws JSONException
										// and ends in the Error callback instead of Succeeded.
										String bodyString = toyResult.getString("body");
										JSONObject bodyOb = new JSONObject(bodyString);

										handler.GetCustomData_Event_Succeeded(bitID, bodyOb);
									} else {
										//failed
										String errorString = toyResult.getString("message");
										// A non-200 result needs a message key; without it the
										// JSONException path reports Error.
										handler.GetCustomData_Event_Failed(bitID, resultCode, errorString);
									}
								} catch (JSONException e) {
									Log.e(TAG, "Exception getting result: " + e.toString());
									handler.GetCustomData_Event_Error(bitID, "Unknown error");
								}
							}

						};
						getCustomDataTask.execute();
					}
				}



				//PUT CUSTOM DATA TASK

				static class PutCustomDataTask {
					String bitID;
					String jsonDataString;
					boolean replace;
					String ownerID;

					/**
					 * Same flow as the GET task, except a body is sent. The JSON text is parsed
					 * first, rewritten by Utils.prepareJSONObjectForWrite and attached as a
					 * StringEntity before the request executes.
					 */
					final String putCustomData(String id, String user, boolean replace, String json) throws IOException{
						Log.i(TAG, "ID="+id);
						Log.i(TAG, "json ====> " + json);

						HttpClient client = Utils.CreateHTTPClient(requestTimeoutMS);
						HttpEntityEnclosingRequestBase putOb;

						String finalUrlString = Core.getUrl() + "/owners/"+user+"/toys/"+ bitID + "/custom-data";
						if (replace) {
							putOb = Utils.CreateHttpPutOb(finalUrlString, true);
						} else {
							putOb = Utils.CreateHttpPostOb(finalUrlString, true);
						}

						Log.i(TAG, "URL=" + putOb.getURI().toString());

						// JSON input that does not parse is not sent; the call is reported as
						// failed with code 0.
						JSONObject jsonOb = null;
						try {
							jsonOb = new JSONObject(json);
						} catch (JSONException e) {
							Log.e(TAG, "JSON data is not a valid JSON string!! Not sending it");
							return null;
						}
						String data = Utils.prepareJSONObjectForWrite(jsonOb);
						Log.i(TAG, "Data=" + data);

						// StringEntity's constructor can throw UnsupportedEncodingException, an
						// IOException, which doInBackground turns into a null result.
						putOb.setEntity(new StringEntity(data));

						HttpResponse resp = client.execute(putOb);
						Log.i(TAG, "response=" + resp.getStatusLine().toString());
						Log.i(TAG, "Status code = " + Integer.toString(resp.getStatusLine().getStatusCode()));


						JSONObject resultOb = null;

						String contentString = "";
						if (resp.getEntity() != null) { 
							contentString = Utils.readInputStreamToString(resp.getEntity().getContent()); 
							Log.i(TAG, "Content string = " + contentString);
						}

						resultOb = Utils.buildHttpResultOb(resp.getStatusLine().getStatusCode(), resp.getStatusLine().toString(), contentString);

						if (resultOb == null) {
							return null;
						}

						Log.i(TAG, "Result object: " + resultOb.toString());

						return resultOb.toString();
					}

					PutCustomDataTask(String id, String user, String json, boolean repl, EventHandler handler) {
						this.bitID = id;
						this.jsonDataString = json;
						this.replace = repl;
						this.ownerID = user;
						Log.i(TAG, "PutCustomDataTask");
						AsyncTask<Void, Void, String> putCustomDataTask = new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								try {
									return putCustomData(bitID, ownerID, replace, jsonDataString);
								} catch (IOException | IllegalArgumentException e) {
									Log.e(TAG, "Unable to put custom data for BTID " + bitID + " " + e.getMessage());
								}
								return null;
							}


							protected void onPostExecute(String toyData) {
								if (toyData == null) {
									// verboseMsg is empty here because no response body exists.
									handler.PutCustomData_Event_Failed(bitID, 0, "Unknown error", "");
									return;
								}

								try {
									Log.i(TAG, "TD="+toyData);
									JSONObject toyResult = new JSONObject(toyData);

									int resultCode = toyResult.getInt("resultCode");
									// On 200 the handler receives the whole result object, not
									// just the parsed body as the GET path does.
									if (resultCode == 200) {
										//succeeded
										handler.PutCustomData_Event_Succeeded(bitID, toyResult);
									} else {
										//failed
										JSONObject bodyOb = new JSONObject(toyResult.getString("body"));
										// The body parsed just above must be a JSON object; if it
										// is not, or message is missing, the JSONException path
										// reports Error rather than Failed.
										String errorString = toyResult.getString("message");
										handler.PutCustomData_Event_Failed(bitID, resultCode, errorString, bodyOb.toString());
									}
								} catch (JSONException e) {
									Log.e(TAG, "Exception getting result: " + e.toString());
									handler.PutCustomData_Event_Error(bitID, "Unknown error");
								}
							}

						}; //new putCustomDataTask

						putCustomDataTask.execute();
					}
				}
			}
