/*
 * Holds a lock object that init creates; init always returns true, and each call replaces the
 * earlier lock.
 */
package co.lanvolor.uberplugin.bluetooth;

/**
 * Manage LED changes
 */
public class LED {
    private final static String TAG = "BitToys_" + LED.class.getSimpleName();
    static Thread myThread;
    public static Object threadLock;


    public static boolean init() {

        threadLock = new Object();

        return true;
    }
}
