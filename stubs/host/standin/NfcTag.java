// Stand-in for an NFC tag held to the phone: a Tag with NfcA (SAK, ATQA) and Ndef techs whose tag
// service answers connect and NDEF reads from the message it was made with, a MIME record holding
// the security code and a URI record. intent() is what the NFC dispatch delivers for it.
package standin;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public class NfcTag {
    public static Tag create(byte[] uid, String securityCode, String uri) {
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/vnd.bittoys", securityCode.getBytes()),
                NdefRecord.createUri(uri));
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefRead": return message;
                        case "isTagUpToDate": case "isNdef": case "isPresent": return true;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == int.class ? 0 : type == boolean.class ? false : null;
                    }
                });
        Tag tag = new Tag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.NDEF}, new Bundle[] {nfcA, ndef}, 1, 0L, service);
        // Robolectric's shadow of connect() leaves the tag unconnected; a real connect selects Ndef.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    public static Intent intent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }
}
