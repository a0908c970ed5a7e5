/*
 * Shared static helpers for the platform's HTTP calls. Each request builder adds a Basic
 * Authorization header built from Core's application id and signature fingerprint. Other helpers
 * read response streams and wrap status and body into a resultCode/message/body JSONObject. The
 * rest reshape JSON text holding string-held arrays and handle hex, HMAC and URL-query
 * conversions. No state is kept between calls.
 */
package co.lanvolor.uberplugin.platform;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "BitToys_" +
            Utils.class.getSimpleName();

    /**
     * Lines are joined without their terminators, so "a\nb" comes back as "ab"; decoding uses the
     * platform default charset.
     */
    public static String readInputStreamToString(InputStream in)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }

        return out.toString();
    }

    /**
     * Returns the text after the first '?', so "p?x?y" gives "x?y", or null with no '?'.
     * stripQueryFromURL returns the part before it, or the whole string.
     */
    public static String getQueryFromURL(String fullURL) {
        int questionMark = fullURL.indexOf('?');
        if (questionMark < 0) return null;

        return fullURL.substring(questionMark + 1);
    }

    public static String stripQueryFromURL(String fullURL) {
        int questionMark = fullURL.indexOf('?');
        if (questionMark < 0) return fullURL;

        return fullURL.substring(0,questionMark);
    }

    /**
     * Two hex digits make one byte, so the length must be even. "0aff" gives {10, -1}, and an odd
     * length makes the last substring run past the end and throw.
     */
    public static byte[] hexStringToByteArray(String inputString) {
        int inputStringLength = inputString.length();
        byte[] byteArray = new byte[inputStringLength /2];
        int byteCount = 0;
        for (int i = 0;
             i < inputStringLength; i += 2 ){
            String substr = inputString.substring(i, i+2);
            byteArray[byteCount++] = (byte) Integer.parseInt(substr,16);
        }

        return byteArray;
    }

    public static String byteArrayToHexString(byte[] array) {
        StringBuilder sb = new StringBuilder();

        for (byte b : array) {
            // Masking with 0xff turns byte -1 into 255, so it prints as "ff" instead of a
            // sign-extended value.
            sb.append(String.format("%02x", b&0xff));
        }

        return sb.toString();
    }

    // Hash-based message authentication code
    public static String genHmac(String plainText, String key) {
        // Key and text are UTF-8 encoded, and the 32-byte SHA-256 MAC becomes 64 uppercase hex
        // characters. Any caught exception is printed and yields an empty string.
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(keySpec);
            byte[] hash = sha256_HMAC.doFinal(plainText.getBytes("UTF-8"));

            // Convert hash info string...
            String finalString = byteArrayToHexString(hash).toUpperCase();
            Log.i(TAG, "CHK = " + finalString);
            return finalString;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Each hex pair becomes one character, kept only if it appears in displayable and otherwise
     * shown as '.': "41000a" gives "A..". An odd length returns null before decoding.
     */
    public static String hexStringToReadableContent(String inputString) {
        String result = new String();

        String displayable = "1234567890!@#$%^&*()-_=+[{]}\\|\'\";:/?.>,< `~abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

        int inputStringLength = inputString.length();
        if (inputStringLength % 2 != 0) {
            Log.e(TAG, "String invalid length. Can't convert");
            return null;
        }

        for (int i = 0;
             i < inputStringLength; i += 2 ){
            String substr = inputString.substring(i, i+2);
            char c = (char) Integer.parseInt(substr,16);
            if (displayable.indexOf(c) == -1) {
                result += ".";
            } else {
                result += c;
            }
        }

        return result;
    }

    /**
     * Only the connection timeout is set here; no read timeout is configured.
     */
    public static HttpClient CreateHTTPClient(int timeoutMS) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMS);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        return httpClient;
    }

    /**
     * NO_WRAP keeps line breaks out of the header value; the credential bytes use the platform
     * default charset.
     */
    public static void FillInHttpCredentials(AbstractHttpMessage msg) {
        String credentials = Core.getApplicationID() + ":" +
                Core.getSignatureFingerprint(true);
        String base64EncodedCredentials =
                Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
        msg.addHeader("Authorization",
                "Basic " + base64EncodedCredentials);
    }

    /**
     * URI.create throws IllegalArgumentException on malformed text, which GetToy and Remove catch
     * in their background step.
     */
    public static HttpGet CreateHttpGetOb(String URL) {
        HttpGet httpGetOb = new HttpGet(URI.create(URL));
        FillInHttpCredentials(httpGetOb);
        return httpGetOb;
    }

    public static HttpDelete CreateHttpDeleteOb(String URL) {
        HttpDelete httpDeleteOb = new HttpDelete(URI.create(URL));
        FillInHttpCredentials(httpDeleteOb);
        return httpDeleteOb;
    }

    public static HttpPost CreateHttpPostOb(String URL, boolean addJsonHeader) {
        HttpPost httpPostOb = new HttpPost(URI.create(URL));
        if (addJsonHeader)
            httpPostOb.setHeader("Content-type", "application/json");
        FillInHttpCredentials(httpPostOb);
        return httpPostOb;
    }

    public static HttpPut CreateHttpPutOb(String URL, boolean addJsonHeader) {
        HttpPut httpPutOb = new HttpPut(URI.create(URL));
        if (addJsonHeader)
            httpPutOb.setHeader("Content-type", "application/json");
        FillInHttpCredentials(httpPutOb);
        return httpPutOb;
    }

    /**
     * Unescapes slashes, and removes the backslashes inside string values that hold an array, so
     * other escapes stay. The bracket replacements apply to any "[ or ]" in the text, not only to
     * whole values. For example {"a":"[\"x\",2]"} becomes {"a":["x",2]}.
     */
    public static String prepareJSONObjectForWrite(JSONObject jsonOb) {
        String outputString = jsonOb.toString();

        // We do some super gross pre-processing
        //    1)  We remove the backslashes of escaped slashes and inside string-held arrays.
        //   2)   We remove any quotes outsides square brackets.
        outputString = outputString.replace("\\/", "/");
        // Matches a whole quoted string from [ to ], allowing escapes such as \" inside.
        // quoteReplacement stops backslashes or $ in the match being read as replacement syntax.
        Matcher heldArray = Pattern.compile("\"\\[(?:[^\"\\\\]|\\\\.)*\\]\"").matcher(outputString);
        StringBuffer unescaped = new StringBuffer();
        while (heldArray.find())
            heldArray.appendReplacement(unescaped, Matcher.quoteReplacement(heldArray.group().replace("\\", "")));
        heldArray.appendTail(unescaped);
        outputString = unescaped.toString();
        // Remove any quotes outside of square brackets.
        outputString = outputString.replace("\"[", "[");
        outputString = outputString.replace("]\"", "]");
        return outputString;
    }

    // JSONObject returned has three entries...
    //   resultCode => int as returned by the HTTP result
    //   message => status message
    //   body => Body of the HTTP response
    public static JSONObject buildHttpResultOb(int resultCode, String message, JSONObject body) {
        // The body is handed over as its JSON text, so it ends up stored as a string, not a nested
        // object.
        return buildHttpResultOb(resultCode, message, body.toString());
    }
    //	Convert the string to catch the common data type
    //  which includes an array and more than one value
    public static JSONObject buildHttpResultOb(int resultCode, String message, String body) {
        JSONObject resultOb = new JSONObject();
        try {
            resultOb.put("resultCode", resultCode);
            resultOb.put("message", message);
            if (body != null) {
                // Checks run in order. Text starting with '[' becomes a JSONArray; otherwise a
                // message starting with "HTTP/" keeps the raw text, even "". Any other message
                // re-parses the text as an object.
                if (body.startsWith("[")) {
                    JSONArray arrayOb = new JSONArray(body);
                    resultOb.put("body", arrayOb);
                } else if (message.startsWith("HTTP/")) {
                    resultOb.put("body", body);
                } else {
                    resultOb.put("body", new JSONObject(body).toString());
                }
            }
            return resultOb;
        }
        catch (JSONException e) {
            // Any JSONException, such as a body starting with '[' that is not a valid array,
            // returns null instead of a partial object.
            Log.e(TAG, "WTF?");
            return null;
        }

    }
}
