// Stand-in for NXP's nfclib (com.nxp.nfclib, not served by any registry): NDEF data that is not
// well formed.
package com.nxp.nfclib.ndef;

public class FormatException extends Exception {
    public FormatException(String message) {
        super(message);
    }
}
