// Stand-in for the audio-tag library (com.keyprotool, not served by any registry): headset plug
// state 1 reports the headset on, 0 off (and stops reading); a heard tag is reported while reading.
package com.keyprotool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CuPublicReceiver extends BroadcastReceiver {
    private final Co co;

    public CuPublicReceiver(Co co) {
        this.co = co;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            int state = intent.getIntExtra("state", -1);
            if (state == 1) {
                co.headset.coHeadsetStateOn();
            } else if (state == 0) {
                co.reading = false;
                co.headset.coHeadsetStateOff();
            }
        } else if (Co.ACTION_TAG_HEARD.equals(intent.getAction()) && co.reading) {
            co.callback.coCallback(true, intent.getStringExtra(Co.EXTRA_ID));
        }
    }
}
