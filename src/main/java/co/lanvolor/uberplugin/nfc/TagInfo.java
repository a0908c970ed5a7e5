/*
 * Holds what was read from one NFC tag and fills it by one of two static factories: one through
 * Android's Ndef tech, the other through the NXP Ultralight interface. Both take SAK and ATQA from
 * the NfcA tech of the tag in the intent, record the UID as bytes and text, and keep the MIME
 * type, MIME payload and URI of the NDEF records. Only the Ultralight path sets the raw data,
 * type, formatted, NXP and lock fields; the Ndef path leaves them at their defaults.
 * getNFCMetadata and outputToLog read the fields after creation.
 */
package co.lanvolor.uberplugin.nfc;

import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.util.Log;

import com.nxp.nfclib.exceptions.SmartCardException;
import com.nxp.nfclib.ultralight.IUltralightBase;
import com.nxp.nfclib.ultralight.ULBase;
import com.nxp.nfclib.utils.Utilities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// Container for data stored on an NFC tag.
public class TagInfo {

    // Logging
    private static final String TAG = "BitToys_" + TagInfo.class.getSimpleName();


    // Constants
    public static final int MAX_TAG_BYTES = 46;

    // Contents
    public byte[] UID;
    /**
     * Text form of UID made by Utilities.dumpBytes; set by both factories.
     */
    public String uidAsString;
    public boolean isFormatted;
    public boolean isNXP;
    public ULBase.TagType type;
    /**
     * Comes from TagUtils.getSAKFromIntent, so it is -1 when the tag has no NfcA tech.
     */
    public short SAK;
    /**
     * null when the tag has no NfcA tech.
     */
    public byte[] ATQA;
    public boolean isLocked;
    /**
     * Filled only by the Ultralight factory, and left null if readAll fails.
     */
    public byte[] data;

    // Parsed data from NDEF record
    public String ndefUri;
    public String ndefMime;
    public String ndefMimeData;

    /**
     * Always the same text as ndefMimeData; both factories copy the MIME payload into it.
     */
    public String securityCode;

    public JSONObject getNFCMetadata() throws JSONException {
        JSONObject newOb = new JSONObject( );
        // Every value is stored as a string; SAK is written in decimal, so -1 becomes "-1".
        newOb.put("sak", Short.toString(SAK));
        newOb.put("atqa", Utilities.dumpBytes(ATQA));
        newOb.put("securityCode", securityCode);
        // The lock flag is written as the string "true" or "false", not as a JSON boolean.
        newOb.put("lockedStatus", isLocked ? "true" : "false");
        return newOb;
    }


    // Dump our data to debug log.
    public void outputToLog() {
        Log.i(TAG, "UID = " + Utilities.dumpBytes(UID));
        Log.i(TAG, "type = " + type);
        Log.i(TAG, "formatted = " + Boolean.toString(isFormatted));
        Log.i(TAG, "locked = " + Boolean.toString(isLocked));
        Log.i(TAG, "NXP = " + Boolean.toString(isNXP));
        Log.i(TAG, "SAK = " + Short.toString(SAK));
        Log.i(TAG, "ATQA = " + Utilities.dumpBytes(ATQA));
        Log.i(TAG, "data = " + Utilities.dumpBytes(data));
        Log.i(TAG, "ndefUri = " + ndefUri);
        Log.i(TAG, "ndefMime = " + ndefMime);
        Log.i(TAG, "ndefMimeData = " + ndefMimeData);
    }

    // Static creation methods
    public static TagInfo create(Tag t, Intent intent) throws FormatException {

        Log.i(TAG, "TagInfo.create");

        // Returns null when the tag has no Ndef tech, cannot connect, has no message or records,
        // or an IOException occurs; a FormatException from reading the message reaches the caller.
        TagInfo newInfo = new TagInfo();
        Ndef ndef = Ndef.get(t);
        if (ndef == null) {
            Log.i(TAG, "Failed to connect to tag");
            return null;
        }
        try {
            ndef.connect();
        } catch (IOException e) {
            Log.i(TAG, "Failed to connect to tag");
            e.printStackTrace();
            return null;
        }

        // Get the UID of the tag
        newInfo.UID = t.getId();
        newInfo.uidAsString = Utilities.dumpBytes( newInfo.UID );

        // SAK and ATQA come from the tag stored in the intent, not from the connected Ndef object.
        newInfo.SAK = TagUtils.getSAKFromIntent(intent);
        newInfo.ATQA = TagUtils.getAtqaFromIntent( intent );
        String testString;

        // Read data from tag
        try {
            NdefMessage ndefMessage = ndef.getNdefMessage();
            if (ndefMessage == null) {
                Log.e(TAG, "Failed to read tag");
                return null;
            }
            NdefRecord records[] = ndefMessage.getRecords();
            if (records == null) {
                Log.e(TAG, "Failed to read tag");
                return null;
            }
            // Each record overwrites the earlier ones, so the last MIME record and the last URI
            // record are the ones kept.
            for (NdefRecord r : records) {
                testString = r.toMimeType();
                if (testString != null) {
                    newInfo.ndefMime = testString;
                    // The payload bytes are decoded with the platform default charset.
                    newInfo.ndefMimeData = new String(r.getPayload());
                    newInfo.securityCode = new String(newInfo.ndefMimeData);
                }
                Uri uri = r.toUri();
                if (uri != null) {
                    newInfo.ndefUri = uri.toString();
                }
            }

        } catch (IOException e) {
            Log.i(TAG, "^a " + e );
            e.printStackTrace();
            Log.e(TAG, "Error reading tag");
            return null;
        } finally {
            try {
                // Runs on every exit after a successful connect, including the null returns inside
                // the try and a propagating FormatException.
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "Created OK");
        return newInfo;
    }

    /**
     * Returns null only when the UID cannot be read; every other failed read is logged and leaves
     * its field at the default value.
     */
    public static TagInfo create(IUltralightBase tagInterface, Intent intent) throws FormatException {

        if (tagInterface == null) {
            Log.i(TAG, "tagInterface is null");
        }
        Log.i(TAG, "TagInfo.create");

        TagInfo newInfo = new TagInfo();
        // Get the UID of the tag
        try {
            newInfo.UID = tagInterface.getUID();
        } catch (IOException e) {
            Log.i(TAG, "^a " + e );
            e.printStackTrace();
            return null;
        }
        try {
            newInfo.data = tagInterface.readAll();
        } catch (IOException e) {
            Log.i(TAG, "^b " + e );
            e.printStackTrace();
        }
        newInfo.ATQA = TagUtils.getAtqaFromIntent( intent );
        Log.i(TAG, "#d");
        try {
            // isFormatted records whether the tag reports itself as type 2 (T2T).
            newInfo.isFormatted = tagInterface.isT2T();
        } catch (IOException e) {
            Log.i(TAG, "^c " + e );
            e.printStackTrace();
        }

        try {
            newInfo.isNXP = tagInterface.isNXP();
        } catch (IOException e) {
            Log.i(TAG, "^e " + e );
            e.printStackTrace();
        }
        Log.i(TAG, "#f");

        newInfo.SAK = TagUtils.getSAKFromIntent(intent);
        Log.i(TAG, "#g");

        newInfo.type = tagInterface.getType();
        try {
            // Only the lock state of page 4 is checked.
            newInfo.isLocked = tagInterface.isPageLocked(4);
        } catch (IOException e) {
            Log.i(TAG, "^h " + e );
            e.printStackTrace();
        }
        Log.i(TAG, "#i");
        newInfo.uidAsString = Utilities.dumpBytes( newInfo.UID );
        Log.i(TAG, "#j");

        String testString = null;
        Log.i(TAG, "#k");
        try {
          // The NXP NDEF object is converted to bytes and reparsed as an Android NdefMessage; an
          // Android FormatException from that parse reaches the caller.
          NdefMessage ndefMsg =  new NdefMessage(tagInterface.readNDEF().toByteArray());
          NdefRecord records[] = ndefMsg.getRecords();
          for (NdefRecord r : records) {
            testString = r.toMimeType();
            if (testString != null) {
                newInfo.ndefMime = testString;
                newInfo.ndefMimeData = new String(r.getPayload());
                newInfo.securityCode = new String(newInfo.ndefMimeData);
            }
            Uri uri = r.toUri();
            if (uri != null) {
                newInfo.ndefUri = uri.toString();
            }

          }
          Log.i(TAG, "Created OK");
          // Return info
          return newInfo;
        } catch (SmartCardException e) {
            // On these NXP exceptions the NDEF fields are left null, and the partly filled info is
            // still returned below.
            Log.i(TAG, "TagInfo.create EXCEPTION: " + e);
        }
        catch (com.nxp.nfclib.ndef.FormatException e) {
            Log.i(TAG, "TagInfo.create EXCEPTION: " + e);
        }

        return newInfo;




    }
}
