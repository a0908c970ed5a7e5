// Stand-in for the audio-tag library (com.keyprotool, not served by any registry).
package com.keyprotool;

public interface CoInterface {
    /** A tag was heard; id is its id. */
    void coCallback(boolean isCo, String id);
}
