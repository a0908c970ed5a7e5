/*
 * Asks the cloud server for its status and reports only the HTTP status line to an EventHandler.
 * getStatus checks Core initialization, then a GetStatusTask runs a GET to /status on an
 * AsyncTask, with the current user's ID passed as callerId. The completion step reads the numeric
 * code out of the status line and calls Succeeded for 200 and Failed otherwise.
 */
package co.lanvolor.uberplugin.platform;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GetStatus {
				//========================
				//===== PUBLIC LOGIC =====
				//========================

				public static interface EventHandler {
					public void GetStatus_Event_Succeeded(JSONObject status);
					public void GetStatus_Event_Error(String extraMsg);
					public void GetStatus_Event_Failed(int resultCode, String message);
				}

				/*
				 * Get info about the cloud server.
				 */
				public static void getStatus(EventHandler handler) {
					Log.i(TAG, "getStatus()");

					if (!Core.isInitialized()) {
						handler.GetStatus_Event_Error("Core not initialized");
						return;
					}

					new GetStatusTask(Core.getUserUniqueID(), handler);
				}

				//=============================
				//===== PRIVATE CONSTANTS =====
				//=============================
				final static String TAG = "BitToys_" + GetStatus.class.getSimpleName();
				private static final int requestTimeoutMS = 8000;


				static class GetStatusTask {
					String userUID;

					/**
					 * Returns the status line text only; the response body is never read.
					 */
					final String getStatus(String id) throws ClientProtocolException, IOException{
						HttpClient client = Utils.CreateHTTPClient(requestTimeoutMS);
						HttpGet getOb = Utils.CreateHttpGetOb(Core.getUrl() + "/status?callerId=" + id);

						Log.i(TAG, "URL=" + getOb.getURI().toString());
						HttpResponse resp = client.execute(getOb);
						Log.i(TAG, "response=" + resp.getStatusLine().toString());
						Log.i(TAG, "Status code = " + Integer.toString(resp.getStatusLine().getStatusCode()));
						return resp.getStatusLine().toString();
					}

					GetStatusTask(String user, EventHandler handler) {		
						this.userUID = user;
						Log.i(TAG, "GetStatusTask task");
						AsyncTask<Void, Void, String> getStatusTask = new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								try {
									// IOException, which includes ClientProtocolException, becomes
									// null and is reported as Failed with code 0.
									return GetStatusTask.this.getStatus(userUID);
								} catch (IOException e) {
									Log.e(TAG, "Unable to get status on " + userUID + " " + e.getMessage());		  
									} 
								return null;
							}


							protected void onPostExecute(String resultString) {
								// The status line, for example "HTTP/1.1 200 OK", carries the code.
								Log.i(TAG, "Get status result = " + resultString);
								if (resultString == null) {
									handler.GetStatus_Event_Failed(0, "Unknown error");
									return;
								}
								// Takes the second space-separated token of the status line as the
								// integer code.
								int resultCode = Integer.parseInt(resultString.split(" ")[1]);
								if (resultCode == 200) {
									// The success object is built from the code and status line
									// with no content string.
									handler.GetStatus_Event_Succeeded(Utils.buildHttpResultOb(resultCode, resultString, (String) null));
								} else {
									handler.GetStatus_Event_Failed(resultCode, resultString);
								}
							}

						}; //new status task
						getStatusTask.execute();
					}
				}
			}
