// Stand-in for NXP's nfclib (com.nxp.nfclib, not served by any registry): a failed card command.
package com.nxp.nfclib.exceptions;

public class SmartCardException extends Exception {
    public SmartCardException(String message) {
        super(message);
    }
}
