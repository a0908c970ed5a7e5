/*
 * Checks native NFC and audio tag jobs through BTUnityActivity, along with TagInfo built from an
 * NXP library tag. The config turns on native NFC and audio tags. The server knows the toy whose
 * code is the test UID in hex, and a toy AUDIO1. A seen tag is reported to Unity first and then
 * claimed, and the NFC adapter shadow shows how foreground dispatch follows the activity's
 * lifecycle.
 */
package co.lanvolor.uberplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import co.lanvolor.uberplugin.nfc.TagInfo;

import com.nxp.nfclib.ultralight.IUltralightBase;
import com.nxp.nfclib.ultralight.ULBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.NfcTag;
import standin.ToyServer;
import standin.UnityHost;

/** NFC and audio tags, each through BTUnityActivity, and the NXP tag info call. */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {
    /**
     * In uppercase hex this UID reads 04A1B2C3, which is one of the toy codes that setup adds to
     * the server.
     */
    static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
    ToyServer server;
    UnityHost host;
    ShadowNfcAdapter nfc;

    @Before
    public void start() throws Exception {
        server = new ToyServer();
        server.addToy("04A1B2C3");
        server.addToy("AUDIO1");
        host = new UnityHost();
        host.call("bittoys_Config", "{\"usesNativeNFC\":\"true\",\"usesAudioTag\":\"true\",\"authenticationKey\":\"k\"}");
        host.call("bittoys_Init", "user1", "app1", server.url());
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(host.activity));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void nfcTagTapIsSentAndClaimedWithItsSecurityCode() throws Exception {
        host.tapNfcTag(UID, "SEC1", "https://toys.example/t");
        // The tag is reported as its UID in hex, and that UID is used both as the toy code and as
        // the claim's extraData.
        assertEquals("04A1B2C3", host.await("_callback_nfc_onSawTag"));
        assertTrue(host.await("_callback_onClaimToy_Succeeded").contains("\"extraData\":\"04A1B2C3\""));
        // Request 0 is the status request that Init sends, so request 1 is the claim.
        assertTrue(server.requests.get(1).startsWith("POST /api/owners/user1/toys/toy_code=04A1B2C3"));
        // An unknown UID is still reported, as "01", but its claim fails with the server's 404.
        host.tapNfcTag(new byte[] {0x01}, "SEC2", "https://toys.example/t");
        assertEquals("01", host.await("_callback_nfc_onSawTag"));
        assertTrue(host.await("_callback_onClaimToy_Fail").contains("\"resultCode\":404"));
    }

    @Test
    public void nfcStateAndForegroundDispatchFollowPauseAndResume() throws Exception {
        assertEquals(true, host.call("nfc_IsNativeNFCSupported"));
        assertEquals(true, host.call("nfc_IsNativeNFCEnabled"));
        // Foreground dispatch is enabled for the activity on resume and disabled on pause.
        assertSame(host.activity, nfc.getEnabledActivity());
        host.controller.pause();
        assertSame(host.activity, nfc.getDisabledActivity());
        assertEquals(false, host.call("nfc_IsForegroundDispatchEnabled"));
        host.controller.resume();
        assertEquals(true, host.call("nfc_IsForegroundDispatchEnabled"));
        nfc.setEnabled(false);
        assertEquals(false, host.call("nfc_IsNativeNFCEnabled"));
    }

    @Test
    public void requestEnableNativeNfcReportsTheAnswer() throws Exception {
        // While NFC is already on, this request sends nothing to Unity, which is why only the two
        // answers are counted at the end.
        host.call("nfc_RequestEnableNativeNFC");
        nfc.setEnabled(false);
        host.userAgrees = false;
        host.call("nfc_RequestEnableNativeNFC");
        // The user's answer reaches Unity as the string "false" or "true".
        assertEquals("false", host.await("_callback_nfc_onEnableNFCResult"));
        host.userAgrees = true;
        host.call("nfc_RequestEnableNativeNFC");
        assertEquals("true", host.await("_callback_nfc_onEnableNFCResult"));
        assertEquals(2, host.messages().size());
    }

    @Test
    public void audioTagsAreHeardOnlyWithTheHeadsetIn() throws Exception {
        // With no headset plugged in, the tag is ignored. The count of three messages at the end
        // shows that this first hearing sent nothing.
        host.hearAudioTag("AUDIO1");
        host.headset(true);
        host.hearAudioTag("AUDIO1");
        assertEquals("AUDIO1", host.await("_callback_audiotag_onSawTag"));
        assertTrue(host.await("_callback_onClaimToy_Succeeded").contains("\"toyCode\":\"AUDIO1\""));
        host.headset(false);
        // Unplugging the headset reports that the tag is gone, with empty text.
        assertEquals("", host.await("_callback_audiotag_onTagGone"));
        assertEquals(3, host.messages().size());
    }

    @Test
    public void nxpTagInfoReadsTheLibraryTag() throws Exception {
        Intent intent = NfcTag.intent(NfcTag.create(UID, "SEC9", "https://toys.example/t"));
        NdefMessage ndef = new NdefMessage(NdefRecord.createMime("application/vnd.bittoys", "SEC9".getBytes()),
                NdefRecord.createUri("https://toys.example/u"));
        TagInfo info = TagInfo.create(new IUltralightBase() {
            public byte[] getUID() { return UID; }
            public byte[] readAll() { return new byte[] {1, 2}; }
            public boolean isT2T() { return true; }
            public boolean isNXP() { return true; }
            public ULBase.TagType getType() { return ULBase.TagType.NTag213; }
            public boolean isPageLocked(int page) { return page == 4; }
            // readNDEF returns a different URI from the intent's tag, so the ndefUri checked below
            // shows that TagInfo reads NDEF through the library tag.
            public NdefMessage readNDEF() { return ndef; }
        }, intent);
        assertEquals("04A1B2C3", info.uidAsString);
        assertEquals("https://toys.example/u", info.ndefUri);
        // The security code is taken from the MIME record's payload, and lockedStatus is true
        // here, where only page 4 reports locked.
        assertEquals("{\"sak\":\"0\",\"atqa\":\"4400\",\"securityCode\":\"SEC9\",\"lockedStatus\":\"true\"}",
                info.getNFCMetadata().toString());
    }

    @Test
    public void tagWithoutNdefGivesNoTagInfo() throws Exception {
        // A tag with no NDEF data, given with an empty intent, yields no TagInfo.
        assertNull(TagInfo.create(ShadowNfcAdapter.createMockTag(), new Intent()));
    }
}
