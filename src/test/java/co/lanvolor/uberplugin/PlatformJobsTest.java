/*
 * Checks each server job that Unity can call on BTUnityActivity, running against a ToyServer with
 * toys CODE1 and CODE2 and a UnityHost that has been configured and initialised for user1 and
 * app1. Each test sends calls through host.call and then reads either the request lines that
 * ToyServer recorded or the text that the plugin sent back to Unity under a callback name, which
 * host.await returns. Requests run asynchronously, so every check waits on the host before
 * asserting. Across the tests, the server's ids follow the order of addToy: CODE1 is bt1 and CODE2
 * is bt2.
 */
package co.lanvolor.uberplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import co.lanvolor.uberplugin.platform.GetStatus;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ToyServer;
import standin.UnityHost;

/** The server jobs, each through BTUnityActivity as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    ToyServer server;
    UnityHost host;

    @Before
    public void start() throws Exception {
        server = new ToyServer();
        server.addToy("CODE1");
        server.addToy("CODE2");
        host = new UnityHost();
        // Config runs before Init, so the status request that Init sends is already signed with
        // key1.
        host.call("bittoys_Config", "{\"authenticationKey\":\"key1\"}");
        assertEquals(true, host.call("bittoys_Init", "user1", "app1", server.url()));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * True if any entry logged under the BitToys_GetStatus tag matches the whole given text
     * exactly.
     */
    static boolean logged(String line) {
        return ShadowLog.getLogsForTag("BitToys_GetStatus").stream().anyMatch(l -> l.msg.equals(line));
    }

    /**
     * ToyServer records each request as one line: the method and path, then the Authorization
     * header.
     */
    String lastRequest() {
        return server.requests.get(server.requests.size() - 1);
    }

    @Test
    public void initSendsStatusRequestSignedWithConfiguredKey() throws Exception {
        // Init sends its status request in the background, so the test waits until the server has
        // one before reading it.
        host.waitUntil(() -> !server.requests.isEmpty());
        // Builds the expected Authorization value step by step: MD5 of this fixed byte array, then
        // colon-separated uppercase hex, then HMAC-SHA256 under key1, then uppercase hex, then
        // Basic of "app1:" plus that hex.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(new byte[] {0x30, (byte) 0x82, 0x01, (byte) 0xa4, 0x30, (byte) 0x82,
                0x01, (byte) 0xa0, (byte) 0xa0, 0x03, 0x02, 0x01, 0x02});
        StringBuilder fingerprint = new StringBuilder();
        // The separator is added before every byte except the first, so the digest bytes 0x0A and
        // 0xFF would give "0A:FF".
        for (byte b : md5) fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key1".getBytes(), "HmacSHA256"));
        StringBuilder hmac = new StringBuilder();
        for (byte b : mac.doFinal(fingerprint.toString().getBytes())) hmac.append(String.format("%02X", b));
        String auth = "Basic " + Base64.encodeToString(("app1:" + hmac).getBytes(), Base64.NO_WRAP);
        assertEquals("GET /api/status?callerId=user1 Authorization: " + auth, lastRequest());
    }

    @Test
    public void settingsApplyToLaterRequests() throws Exception {
        ToyServer second = new ToyServer();
        try {
            // Switching the server makes the plugin send a status request to the new one, still
            // with callerId user1.
            host.call("bittoys_SetServer", second.url());
            host.waitUntil(() -> !second.requests.isEmpty());
            assertTrue(second.requests.get(0).startsWith("GET /api/status?callerId=user1"));
            // Switches back to the main server so that CODE1 can be claimed, then changes the app
            // and user ids; the claim shows that both new ids are used.
            host.call("bittoys_SetServer", server.url());
            host.call("bittoys_SetAppID", "app2");
            host.call("bittoys_SetUserID", "user2");
            host.call("bittoys_ClaimToy", "CODE1", "x");
            assertTrue(host.await("_callback_onClaimToy_Succeeded").contains("\"ownerId\":\"user2\""));
            // The line "GET /path Authorization: Basic X" splits into GET, path, "Authorization:",
            // "Basic" and X, so index 4 is the Base64 credential.
            String auth = lastRequest().split(" ")[4];
            assertTrue(new String(Base64.decode(auth, Base64.DEFAULT)).startsWith("app2:"));
        } finally {
            second.stop();
        }
    }

    @Test
    public void getStatusLogsTheStatusLine() throws Exception {
        // Called from Unity, GetStatus only logs the HTTP status line. The handler below is the
        // way to get the result as an object.
        host.call("bittoys_GetStatus");
        assertTrue(host.waitUntil(() -> logged("Get status result = HTTP/1.1 200 OK")));
        List<String> results = new ArrayList<String>();
        GetStatus.EventHandler handler = new GetStatus.EventHandler() {
            public void GetStatus_Event_Succeeded(JSONObject status) { results.add(status.toString()); }
            public void GetStatus_Event_Error(String extraMsg) { results.add(extraMsg); }
            public void GetStatus_Event_Failed(int resultCode, String message) { results.add(resultCode + " " + message); }
        };
        GetStatus.getStatus(handler);
        assertTrue(host.waitUntil(() -> results.size() == 1));
        // On success the handler gets resultCode and the status line. JSONObject.toString writes
        // the "/" in "HTTP/1.1" as "\/".
        assertEquals("{\"resultCode\":200,\"message\":\"HTTP\\/1.1 200 OK\"}", results.get(0));
        // With the server gone, no status line comes back: the log shows null, and the handler's
        // Failed path gets code 0 with "Unknown error".
        server.stop();
        host.call("bittoys_GetStatus");
        assertTrue(host.waitUntil(() -> logged("Get status result = null")));
        GetStatus.getStatus(handler);
        assertTrue(host.waitUntil(() -> results.size() == 2));
        assertEquals("0 Unknown error", results.get(1));
    }

    @Test
    public void claimToy() throws Exception {
        assertEquals(true, host.call("bittoys_ClaimToy", "CODE1", "extra1"));
        String claimed = host.await("_callback_onClaimToy_Succeeded");
        assertTrue(claimed, claimed.contains("\"bitToysId\":\"bt1\"") && claimed.contains("\"extraData\":\"extra1\"")
                && claimed.contains("\"toyCode\":\"CODE1\""));
        // CODE1 is now owned by user1, so a claim as user2 gets the server's 409. The Fail text
        // still carries the toy code and the new extraData.
        host.call("bittoys_SetUserID", "user2");
        host.call("bittoys_ClaimToy", "CODE1", "extra2");
        assertEquals("{\"toyCode\":\"CODE1\",\"resultCode\":409,\"message\":\"toy is owned by another user\",\"extraData\":\"extra2\"}",
                host.await("_callback_onClaimToy_Fail"));
    }

    @Test
    public void getToy() throws Exception {
        host.call("bittoys_GetToy", "CODE2");
        assertTrue(host.await("_callback_onGetToy_Succeded").contains("\"skuId\":\"sku-CODE2\""));
        host.call("bittoys_GetToy", "NOPE");
        // An unknown code gets the server's 404, and the message is the HTTP status line.
        assertEquals("{\"resultCode\":404,\"message\":\"HTTP/1.1 404 Not Found\"}", host.await("_callback_onGetToy_Fail"));
        // A code containing "|" ends with resultCode 0 and "Unknown error" rather than an HTTP
        // status, for GetToy and for ClaimToy alike.
        host.call("bittoys_GetToy", "A|B");
        assertEquals("{\"resultCode\":0,\"message\":\"Unknown error\"}", host.await("_callback_onGetToy_Fail"));
        host.call("bittoys_ClaimToy", "A|B", "x");
        assertTrue(host.await("_callback_onClaimToy_Fail").contains("\"resultCode\":0"));
    }

    @Test
    public void fetchOwnedToys() throws Exception {
        host.call("bittoys_FetchOwnedToys");
        // Before user1 has claimed anything, the server does not know the owner, and its 404
        // message comes back next to ownerID.
        assertEquals("{\"ownerID\":\"user1\",\"resultCode\":404,\"message\":\"unknown owner user1\"}",
                host.await("_callback_onGetOwnedToys_Failed"));
        host.call("bittoys_ClaimToy", "CODE2", "");
        host.await("_callback_onClaimToy_Succeeded");
        host.call("bittoys_FetchOwnedToys");
        String toys = host.await("_callback_onGetOwnedToys_Succeeded");
        // Once a toy is claimed, the Succeeded text is a JSON array of the owned toys.
        assertTrue(toys, toys.startsWith("[{") && toys.contains("\"bitToysId\":\"bt2\""));
    }

    @Test
    public void removeToyByIdAndByCode() throws Exception {
        // The second argument chooses how the id is read: "false" means a toy code and "true"
        // means a bitToysId. Before any claim, the server answers 404 because the toy has no
        // owner.
        host.call("bittoys_RemoveToy", "CODE1", "false");
        assertEquals("{\"toyCode\":\"CODE1\",\"resultCode\":404,\"message\":\"toy CODE1 has no owner\"}",
                host.await("_callback_onRemoveToy_Fail"));
        host.call("bittoys_ClaimToy", "CODE1", "");
        host.call("bittoys_ClaimToy", "CODE2", "");
        host.call("bittoys_RemoveToy", "CODE1", "false");
        // The Succeeded callback returns the id exactly as it was passed, whether that is a code
        // or a bitToysId.
        assertEquals("CODE1", host.await("_callback_onRemoveToy_Succeeded"));
        host.call("bittoys_RemoveToy", "bt2", "true");
        assertEquals("bt2", host.await("_callback_onRemoveToy_Succeeded"));
    }

    @Test
    public void customData() throws Exception {
        host.call("bittoys_ClaimToy", "CODE1", "");
        host.await("_callback_onClaimToy_Succeeded");
        // No custom data has been stored yet, so the get fails with 404 and the btid is echoed.
        host.call("bittoys_GetCustomData", "bt1", "user1");
        assertEquals("{\"resultCode\":404,\"message\":\"HTTP/1.1 404 Not Found\",\"btid\":\"bt1\"}",
                host.await("_callback_onGetCustomData_Fail"));
        // The third argument is the overwrite flag. With "false", the first put creates the data.
        host.call("bittoys_PutCustomData", "bt1", "user1", "false", "{\"level\":3}");
        assertTrue(host.await("_callback_onPutCustomData_Succeded").contains("\"btid\":\"bt1\""));
        // A second put without overwrite is refused with 409, and the Fail text carries the data
        // already stored.
        host.call("bittoys_PutCustomData", "bt1", "user1", "false", "{\"level\":4}");
        assertEquals("{\"resultCode\":409,\"message\":\"HTTP/1.1 409 Conflict\",\"btid\":\"bt1\",\"currentCustomDataJson\":"
                + "\"{\"error\":\"custom data already exists\",\"customData\":{\"level\":3}}\"}", host.await("_callback_onPutCustomData_Fail"));
        host.call("bittoys_PutCustomData", "bt1", "user1", "true", "{\"level\":5}");
        host.await("_callback_onPutCustomData_Succeded");
        // A body that is not valid JSON fails with resultCode 0. The get that follows still
        // returns level 5, so the failed put left the stored data unchanged.
        host.call("bittoys_PutCustomData", "bt1", "user1", "true", "{level");
        assertTrue(host.await("_callback_onPutCustomData_Fail").contains("\"resultCode\":0"));
        host.call("bittoys_GetCustomData", "bt1", "user1");
        // The stored data comes back as a JSON string under customDataJson, so its inner quotes
        // are escaped.
        assertEquals("{\"customDataJson\":\"{\\\"level\\\":5}\",\"btid\":\"bt1\"}", host.await("_callback_onGetCustomData_Succeded"));
    }
}
