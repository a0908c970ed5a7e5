// Stand-in for NXP's nfclib (com.nxp.nfclib, not served by any registry): Ultralight tag types.
package com.nxp.nfclib.ultralight;

public class ULBase {
    public enum TagType { Ultralight, UltralightC, NTag213, NTag215, NTag216 }
}
