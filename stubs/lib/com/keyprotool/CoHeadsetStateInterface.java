// Stand-in for the audio-tag library (com.keyprotool, not served by any registry).
package com.keyprotool;

public interface CoHeadsetStateInterface {
    void coHeadsetStateOn();
    void coHeadsetStateOff();
}
