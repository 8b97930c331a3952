// Stand-in for the embedded emulator's class org.microemu.log.Logger.
package org.microemu.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "microemu";

    public static void error(Throwable t) {
        Log.e(TAG, "error", t);
    }

    public static void debug(Throwable t) {
        Log.d(TAG, "debug", t);
    }
}
