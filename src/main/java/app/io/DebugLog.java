package app.io;

import android.util.Log;

/**
 * The DRM side's trace: each message goes to the log under the tag "DebugLog".
 */
public class DebugLog {

    public static final String TAG = "DebugLog";

    public static void appendLog(String message) {
        Log.d(TAG, message);
    }
}
