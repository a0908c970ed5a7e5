// Stand-in for NXP's nfclib (com.nxp.nfclib, not served by any registry): byte dumps.
package com.nxp.nfclib.utils;

public class Utilities {
    /** Uppercase hex with no separators, e.g. {0x04, (byte) 0xA1} gives "04A1"; null gives "". */
    public static String dumpBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
