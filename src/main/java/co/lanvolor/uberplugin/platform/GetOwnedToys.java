/*
 * Fetches the list of toys an owner holds on the cloud server and hands the raw JSON array to an
 * EventHandler. getOwnedToys checks Core initialization and builds a GetOwnedToysTask, whose
 * constructor starts an AsyncTask. The background step issues a GET to /owners/{user}/toys and
 * serializes the result through Utils.buildHttpResultOb. The completion step parses it on the main
 * thread and chooses Succeeded, Failed or Error. Toy holds five string fields and converts them to
 * and from JSON.
 */
package co.lanvolor.uberplugin.platform;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOwnedToys {
				//========================
				//===== PUBLIC LOGIC =====
				//========================

				public static interface EventHandler {
					/**
					 * ownerId in the callbacks is the player ID the request was made for;
					 * result_code is 0 when no response was produced.
					 */
					public void GetOwnedToys_Event_Succeeded(String ownerId, JSONArray toys);
					public void GetOwnedToys_Event_Error(String extraMsg);
					public void GetOwnedToys_Event_Failed(String ownerId, int result_code, String message);
				}

				public static class Toy {
					public String bitToysId;
					public String styleId;
					public String skuId;
					public String customData;
					public String ownerId;
					
					/**
					 * Returns an empty string if any put throws JSONException, otherwise the five
					 * fields as one JSON object string.
					 */
					public String asJSONString() {
						JSONObject ob = new JSONObject();
						try {
							ob.put("bitToysId", bitToysId);
							ob.put("styleId", styleId);
							ob.put("skuId", skuId);
							ob.put("customData", customData);
							ob.put("ownerId", ownerId);
						} catch (JSONException e) {
							return "";
						}
						return ob.toString();
					}
					
					/**
					 * Reads the keys in field order and returns false at the first missing one,
					 * while earlier fields keep their new values. For example, an object lacking
					 * skuId updates bitToysId and styleId but leaves skuId, customData and ownerId
					 * unchanged.
					 */
					public boolean readFromJSON(JSONObject ob) {
						try {
							bitToysId = ob.getString("bitToysId");
							styleId = ob.getString("styleId");
							skuId = ob.getString("skuId");
							customData = ob.getString("customData");
							ownerId = ob.getString("ownerId");
						} catch (JSONException e) {
							return false;
						}
						return true;
					}
				}

				/*
				 * Get the set of toys owned by this player on the cloud.
				 */
				public static boolean fetchLocalOwnedToys(EventHandler handler) {
					// The boolean from getOwnedToys is ignored, so this returns true even when
					// Core is not initialized; the handler still receives the Error callback in
					// that case.
					getOwnedToys(Core.getUserUniqueID(), handler);
					return true;
				}

				public static boolean getOwnedToys(String playerID, EventHandler handler) {
					Log.i(TAG, "getOwnedToys()");

					// Error fires synchronously here and no task is created.
					if (!Core.isInitialized()) {
						handler.GetOwnedToys_Event_Error("Core not initialized");
						return false;
					}

					new GetOwnedToysTask(playerID, handler);
					return true;
				}


				//=============================
				//===== PRIVATE CONSTANTS =====
				//=============================
				final static String TAG = "BitToys_" + GetOwnedToys.class.getSimpleName();
				private static final int requestTimeoutMS = 8000;


				static class GetOwnedToysTask {
					String userUID;

					/**
					 * Returns null only when Utils.buildHttpResultOb gives no object; network
					 * failures propagate as IOException.
					 */
					final String getOwnedToys(String user) throws IOException{

						HttpClient client = Utils.CreateHTTPClient(requestTimeoutMS);
						HttpGet getOb = Utils.CreateHttpGetOb(Core.getUrl() + "/owners/"+user+"/toys");

						Log.i(TAG, "URL=" + getOb.getURI().toString());
						HttpResponse resp = client.execute(getOb);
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
							Log.e(TAG, "WTF? BuildResultOb returned null");
							return null;
						}
						Log.i(TAG, "BuildResultOb() = " + resultOb.toString());

						return resultOb.toString();
					}

					GetOwnedToysTask(String user, EventHandler handler) {		
						this.userUID = user;
						
						Log.i(TAG, "GetOwnedToysTask task");
						AsyncTask<Void, Void, String> getOwnedToysTask = new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								try {
									// Only IOException is caught here; it becomes null and then
									// Failed with code 0.
									return getOwnedToys(userUID);
								} catch (IOException e) {
									Log.e(TAG, "Unable to get toys for owner " + userUID + " " + e.getMessage());			    }
								return null;
							}


							protected void onPostExecute(String toyData) {
								if (toyData == null) {
									handler.GetOwnedToys_Event_Failed(userUID, 0, "Unknown error");
									return;
								}

								try {
									Log.i(TAG, "TD="+toyData);
									JSONObject toyResult = new JSONObject(toyData);

									int resultCode = toyResult.getInt("resultCode");
									if (resultCode == 200) {
										//got toys!
										Log.i(TAG, "Pre get body");
										if (toyResult.has("body")) 
											Log.i(TAG, "HAS ob");
										else
											Log.i(TAG, "doesn't HAS ob");
										// On 200 the body must be a JSON object with a toys array;
										// otherwise a JSONException ends in Error.
										String bodyString = toyResult.getString("body");
										JSONObject bodyOb = new JSONObject(bodyString);

										Log.i(TAG, "Pre get toys array");
										JSONArray toysArray = bodyOb.getJSONArray("toys");
										Log.i(TAG,"Body array="+toysArray.toString());
										
										// Each array element must be a JSON object, or
										// getJSONObject throws and the Error path runs.
										// readFromJSON returning false for an incomplete entry
										// does not stop the loop.
										List<GetOwnedToys.Toy> toys = new ArrayList<GetOwnedToys.Toy>();
										for (int i=0; i<toysArray.length(); i++) {
											JSONObject toyOb = toysArray.getJSONObject(i);
											Toy newToy = new Toy();
											newToy.readFromJSON(toyOb);
											toys.add(newToy);
										}
										
										handler.GetOwnedToys_Event_Succeeded(userUID, toysArray);
									} else {
										//failed
										//Parse for error, if body is null or error was not found use regular message
										JSONObject bodyOb = new JSONObject(toyResult.getString("body"));
										// On failure the body must still parse as a JSON object.
										// An error key in it replaces the result message, so a
										// body of {"error":"x"} sends x instead of message.
										String errorString = toyResult.getString("message");
										if (bodyOb != null && bodyOb.has("error")) errorString = bodyOb.getString("error");
										handler.GetOwnedToys_Event_Failed(userUID, resultCode, errorString);
									}
								} catch (JSONException e) {
									Log.e(TAG, "Exception getting result: " + e.toString());
									handler.GetOwnedToys_Event_Error("Unknown error");
								}
							}

						}; //new getOwnedToysTask

						getOwnedToysTask.execute();
					}
				}
			}
