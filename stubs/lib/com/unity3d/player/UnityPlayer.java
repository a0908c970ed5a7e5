// Stand-in for Unity's player (com.unity3d.player, not served by any registry): a message to a
// game object becomes one log line under the tag "Unity", "<object>.<method>(<message>)".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }
}
