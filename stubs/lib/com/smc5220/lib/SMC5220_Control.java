// Stand-in for the reader vendor's library (com.smc5220.lib, not served by any registry): its
// switch for Bluetooth logging.
package com.smc5220.lib;

public class SMC5220_Control {
    /** When true the library logs each frame it parses. */
    public static boolean TAG = false;
}
