// Stand-in for NXP's nfclib (com.nxp.nfclib, not served by any registry): an Ultralight-family
// tag as the library hands it to its caller. The caller of TagInfo.create supplies the tag.
package com.nxp.nfclib.ultralight;

import android.nfc.NdefMessage;

import com.nxp.nfclib.exceptions.SmartCardException;
import com.nxp.nfclib.ndef.FormatException;

import java.io.IOException;

public interface IUltralightBase {
    byte[] getUID() throws IOException;
    byte[] readAll() throws IOException;
    boolean isT2T() throws IOException;
    boolean isNXP() throws IOException;
    ULBase.TagType getType();
    boolean isPageLocked(int page) throws IOException;
    NdefMessage readNDEF() throws SmartCardException, FormatException;
}
