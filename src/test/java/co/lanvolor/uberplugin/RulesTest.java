/*
 * Checks the rules that the jobs rely on: the Utils conversions and HTTP result building, Core's
 * config flags and init state, NDEF parsing from hex, the toy id forms, and how each request
 * reports an uninitialised Core, a server that cannot be reached, and a reply that is not JSON.
 * Some tests set up their own ToyServer and UnityHost, and some call the classes directly.
 */
package co.lanvolor.uberplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import co.lanvolor.uberplugin.nfc.TagUtils;
import co.lanvolor.uberplugin.platform.Core;
import co.lanvolor.uberplugin.platform.Utils;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ToyServer;
import standin.UnityHost;

/** The rules the jobs rest on: Utils, Core, the toy-id forms, and the error paths of each request. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void hexAndTextConversions() throws Exception {
        // Hex is read and written in lowercase, and 0xff maps to the signed byte -1.
        assertArrayEquals(new byte[] {0x0a, -1}, Utils.hexStringToByteArray("0aff"));
        assertEquals("0aff", Utils.byteArrayToHexString(new byte[] {0x0a, -1}));
        // The newline byte 0a is shown as ".", and a hex string of odd length gives null.
        assertEquals("A.", Utils.hexStringToReadableContent("410a"));
        assertNull(Utils.hexStringToReadableContent("410"));
        // Lines are joined with no separator, so "a\nb" is read as "ab".
        assertEquals("ab", Utils.readInputStreamToString(new ByteArrayInputStream("a\nb".getBytes())));
        // Splits at the first "?" only, so "a?b?c" has the query "b?c". With no "?", the result is
        // null.
        assertEquals("b?c", Utils.getQueryFromURL("a?b?c"));
        assertNull(Utils.getQueryFromURL("abc"));
        assertEquals("a", Utils.stripQueryFromURL("a?b"));
        // A string value that holds a JSON array is written as a real array, "/" is not escaped,
        // and the escapes inside strings are kept.
        assertEquals("{\"a\":[1,2],\"u\":\"x/y\"}", Utils.prepareJSONObjectForWrite(new JSONObject("{\"a\":\"[1,2]\",\"u\":\"x/y\"}")));
        assertEquals("{\"q\":\"say \\\"hi\\\"\\\\\\n\",\"l\":[\"x\",2]}",
                Utils.prepareJSONObjectForWrite(new JSONObject("{\"q\":\"say \\\"hi\\\"\\\\\\n\",\"l\":\"[\\\"x\\\",2]\"}")));
    }

    @Test
    public void hmacIsUppercaseHexSha256() {
        // The message comes first and the key second. The result is uppercase hex of HMAC-SHA256.
        assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8",
                Utils.genHmac("The quick brown fox jumps over the lazy dog", "key"));
    }

    @Test
    public void httpResultKeepsArraysStatusLineBodiesAndParsedObjects() throws Exception {
        // An array body is kept as a JSONArray.
        assertEquals(1, Utils.buildHttpResultOb(200, "HTTP/1.1 200 OK", "[1]").getJSONArray("body").length());
        // Under a 500, a body that is not JSON is kept as plain text.
        assertEquals("not json", Utils.buildHttpResultOb(500, "HTTP/1.1 500 Error", "not json").getString("body"));
        // An object body is parsed and written back in compact form.
        assertEquals("{\"a\":1}", Utils.buildHttpResultOb(200, "ok", "{ \"a\" : 1 }").getString("body"));
        // A null body leaves out the body key.
        assertFalse(Utils.buildHttpResultOb(200, "ok", (String) null).has("body"));
        // Under a 200, a body that cannot be parsed makes the whole result null.
        assertNull(Utils.buildHttpResultOb(200, "ok", "not json"));
        assertNull(Utils.buildHttpResultOb(200, "HTTP/1.1 200 OK", "[broken"));
    }

    @Test
    public void configFlagsReadTheFirstLetterAndGettersNeedInit() {
        // A flag is true only if its first letter is t, in either case, so "T" and "true" are true
        // while "yes" and "false" are false.
        Core.config("{\"usesQR\":\"T\",\"usesNativeNFC\":\"yes\",\"usesBluetoothReader\":\"false\",\"usesAudioTag\":\"true\",\"authenticationKey\":\"k\"}");
        assertTrue(Core.doesUseQR());
        assertFalse(Core.doesUseNativeNFC());
        assertFalse(Core.doesUseBluetoothReader());
        assertTrue(Core.doesUseAudioTag());
        assertEquals("k", Core.getAuthenticationKey());
        // A later config changes only the keys it names, so the authentication key stays "k".
        Core.config("{\"usesQR\":\"f\"}");
        assertFalse(Core.doesUseQR());
        assertEquals("k", Core.getAuthenticationKey());
        // With null as its last argument, init still runs, and getSignatureFingerprint(false) then
        // returns an empty string.
        Core.init("u", "a", "http://127.0.0.1:1", null);
        assertEquals("", Core.getSignatureFingerprint(false));
        // shutdown clears the application and user ids.
        Core.shutdown();
        assertNull(Core.getApplicationID());
        assertNull(Core.getUserUniqueID());
    }

    @Test
    public void ndefMessagesParseFromHex() throws Exception {
        NdefMessage msg = new NdefMessage(NdefRecord.createUri("https://toys.example/t"));
        String hex = Utils.byteArrayToHexString(msg.toByteArray());
        // hexBytesToNdefMessage expects the message after the bytes 03 and 13. The 0x13 equals the
        // 19 bytes of this encoded URI message.
        assertEquals(msg, TagUtils.hexBytesToNdefMessage("0313" + hex));
        // The any-offset variant finds the message behind other leading bytes.
        assertEquals(msg, TagUtils.hexBytesToNdefMessageAtAnyOffset("00ff" + hex));
        // A correct prefix followed by bytes that do not parse gives null.
        assertNull(TagUtils.hexBytesToNdefMessage("0313ffff"));
    }

    @Test
    public void toyIdFormsPickCodeAndMetadata() throws Exception {
        ToyServer server = new ToyServer();
        server.addToy("C1");
        UnityHost host = new UnityHost();
        host.call("bittoys_Init", "u", "a", server.url());
        // The same code, C1, is given in four forms. Each form must still produce the claim and
        // lookup paths for C1, and each puts its own toyMetadata in the request.
        for (String id : new String[] {"https://t.example/q?C1", "C1#S1", "C1#", "C1"}) {
            host.call("bittoys_ClaimToy", id, "");
            host.await("_callback_onClaimToy_Succeeded");
            host.call("bittoys_GetToy", id);
            host.await("_callback_onGetToy_Succeded");
        }
        server.stop();
        String all = String.join("\n", server.requests);
        // The URL form sends the text before "?" as httpPrefix.
        assertTrue(all.contains("{\"toyMetadata\":{\"httpPrefix\":\"https://t.example/q\"}}"));
        assertTrue(all.contains("{\"toyMetadata\":{\"securityCode\":\"S1\"}}"));
        // "C1#" with an empty part after "#" sends the securityCode "jason". The bare code "C1"
        // sends an empty httpPrefix.
        assertTrue(all.contains("{\"toyMetadata\":{\"securityCode\":\"jason\"}}"));
        assertTrue(all.contains("{\"toyMetadata\":{\"httpPrefix\":\"\"}}"));
        for (String r : server.requests) {
            assertTrue(r, r.startsWith("GET /api/status") || r.startsWith("POST /api/owners/u/toys/toy_code=C1 ")
                    || r.startsWith("GET /api/toys/toy_code=C1?callerId=u "));
        }
    }

    @Test
    public void requestsReportCoreNotInitializedAndServerFailures() throws Exception {
        UnityHost host = new UnityHost();
        // With Core shut down, every job returns false and reports "Core not initialized" on its
        // Error callback. The custom data jobs wrap that message in JSON together with the btid.
        Core.shutdown();
        assertEquals(false, host.call("bittoys_ClaimToy", "C1", ""));
        assertEquals("Core not initialized", host.await("_callback_onClaimToy_Error"));
        assertEquals(false, host.call("bittoys_GetToy", "C1"));
        assertEquals("Core not initialized", host.await("_callback_onGetToy_Error"));
        host.call("bittoys_FetchOwnedToys");
        assertEquals("Core not initialized", host.await("_callback_onGetOwnedToys_Error"));
        assertEquals(false, host.call("bittoys_RemoveToy", "C1", "false"));
        assertEquals("Core not initialized", host.await("_callback_onRemoveToy_Error"));
        assertEquals(false, host.call("bittoys_GetCustomData", "bt1", "u"));
        assertEquals("{\"message\":\"Core not initialized\",\"btid\":\"bt1\"}", host.await("_callback_onGetCustomData_Error"));
        assertEquals(false, host.call("bittoys_PutCustomData", "bt1", "u", "true", "{}"));
        assertEquals("{\"message\":\"Core not initialized\",\"btid\":\"bt1\"}", host.await("_callback_onPutCustomData_Error"));

        ToyServer server = new ToyServer();
        // A stopped server leaves a URL where nothing answers, so each job fails with resultCode 0
        // through its Fail callback.
        server.stop();
        host.call("bittoys_Init", "u", "a", server.url());
        host.call("bittoys_ClaimToy", "C1", "e");
        assertEquals("{\"toyCode\":\"C1\",\"resultCode\":0,\"message\":\"Unknown error\",\"extraData\":\"e\"}", host.await("_callback_onClaimToy_Fail"));
        host.call("bittoys_GetToy", "C1");
        assertEquals("{\"resultCode\":0,\"message\":\"Unknown error\"}", host.await("_callback_onGetToy_Fail"));
        host.call("bittoys_FetchOwnedToys");
        assertTrue(host.await("_callback_onGetOwnedToys_Failed").contains("\"resultCode\":0"));
        host.call("bittoys_RemoveToy", "C1", "false");
        assertTrue(host.await("_callback_onRemoveToy_Fail").contains("\"resultCode\":0"));
        host.call("bittoys_GetCustomData", "bt1", "u");
        assertTrue(host.await("_callback_onGetCustomData_Fail").contains("\"resultCode\":0"));
        host.call("bittoys_PutCustomData", "bt1", "u", "true", "{}");
        assertTrue(host.await("_callback_onPutCustomData_Fail").contains("\"resultCode\":0"));

        // Port 0 lets the system pick a free port. The server answers every request with 200 and
        // the body "oops".
        HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbled.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("oops".getBytes());
            ex.close();
        });
        garbled.start();
        host.call("bittoys_SetServer", "http://127.0.0.1:" + garbled.getAddress().getPort());
        host.call("bittoys_ClaimToy", "C1", "e");
        // For a reply that is not JSON, ClaimToy still reports through Fail, but GetToy and
        // FetchOwnedToys report "Unknown error" through Error.
        assertTrue(host.await("_callback_onClaimToy_Fail").contains("\"resultCode\":0"));
        host.call("bittoys_GetToy", "C1");
        assertEquals("Unknown error", host.await("_callback_onGetToy_Error"));
        host.call("bittoys_FetchOwnedToys");
        assertEquals("Unknown error", host.await("_callback_onGetOwnedToys_Error"));
        garbled.stop(0);
    }
}
