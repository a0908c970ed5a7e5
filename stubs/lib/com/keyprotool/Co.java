// Stand-in for the audio-tag library (com.keyprotool, not served by any registry). Decoding tones
// from the microphone is the library's own and is not rebuilt: while reading, a broadcast of
// ACTION_TAG_HEARD with the extra EXTRA_ID stands in for a heard tag.
package com.keyprotool;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class Co {
    public static final String ACTION_TAG_HEARD = "com.keyprotool.TAG_HEARD";
    public static final String EXTRA_ID = "id";

    final CoInterface callback;
    final CoHeadsetStateInterface headset;
    boolean reading = false;

    /** Registers a CuPublicReceiver for headset plugs and heard tags. */
    public Co(Context context, CoInterface callback, CoHeadsetStateInterface headset) {
        this.callback = callback;
        this.headset = headset;
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(ACTION_TAG_HEARD);
        context.registerReceiver(new CuPublicReceiver(this), filter);
    }

    /** Starts listening for tags; true once reading. */
    public boolean coReadStart() {
        reading = true;
        return true;
    }
}
