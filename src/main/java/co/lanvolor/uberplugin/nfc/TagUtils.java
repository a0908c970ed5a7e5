/*
 * Static helpers for NFC data: two turn a hex string into an Android NdefMessage, and two read
 * NfcA values from the tag carried in an intent's NfcAdapter.EXTRA_TAG. The intent helpers supply
 * SAK and ATQA to TagInfo's factories.
 */
package co.lanvolor.uberplugin.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.util.Log;

import co.lanvolor.uberplugin.platform.Utils;

public class TagUtils {
    private static final String TAG =  "BitToys_" + TagUtils.class.getSimpleName();

    public static NdefMessage hexBytesToNdefMessage( String hexString ) {

        NdefMessage ndefMsg = null;
        try {
            Log.i(TAG, "Trying to create new Ndef message");
            // The first four hex characters (two bytes) are skipped, so "0003D1..." is parsed from
            // "D1...". Any exception, including a string shorter than four characters, gives null.
            ndefMsg = new NdefMessage( Utils.hexStringToByteArray( hexString.substring(4, hexString.length() ) ) );
        } catch (Exception e) {
            Log.i(TAG, "Hit an exception: " + e.toString());
            e.printStackTrace();
            return null;
        }
        Log.i(TAG, "Ndef message created");


        return ndefMsg;
    }

    // Tries successive byte offsets until the remainder parses as an NDEF message
    public static NdefMessage hexBytesToNdefMessageAtAnyOffset( String hexString ) {

        NdefMessage ndefMsg = null;
        int i = 0;
        // The offset advances two hex characters (one byte) at a time. The first offset that
        // parses wins, and null is returned for an empty string or when no offset parses.
        while (i < hexString.length()) {
            String substr = hexString.substring(i, hexString.length());
            byte[] temparr = Utils.hexStringToByteArray(substr);
            try {
                Log.i(TAG, "Trying to create new Ndef message");
                ndefMsg = new NdefMessage(temparr);
                Log.i(TAG, "Success at byte " + i);
                break;
            } catch (Exception e) {
              Log.i(TAG, "Hit an exception: " + e.toString());
            }
            i +=2;
        }
        return ndefMsg;
    }

    /**
     * Returns the SAK of the tag's NfcA tech, or -1 when its tech list has no NfcA entry.
     */
    public static short getSAKFromIntent(Intent intent) {

        Tag ourTag = intent.getParcelableExtra( NfcAdapter.EXTRA_TAG);
        Ndef.get(ourTag);
        String [] techList;
        techList = ourTag.getTechList();
        int numTechs = techList.length;
        for(int j = 0; j < numTechs; j++){
            if(NfcA.class.getName().equals(techList[j]))
            {
                NfcA tech = NfcA.get( ourTag);
                return tech.getSak();
            }
        }
        return -1;

    }

    /**
     * Returns the ATQA bytes of the tag's NfcA tech, or null when its tech list has no NfcA entry.
     */
    public static byte[] getAtqaFromIntent(Intent intent) {

        Tag ourTag = intent.getParcelableExtra( NfcAdapter.EXTRA_TAG);
        Ndef.get(ourTag);
        String [] techList;
        techList = ourTag.getTechList();
        int numTechs = techList.length;
        for(int j = 0; j < numTechs; j++){
            if(NfcA.class.getName().equals(techList[j]))
            {
                NfcA tech = NfcA.get( ourTag);
                return tech.getAtqa();
            }
        }
        return null;
    }
}
