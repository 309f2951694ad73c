// Stand-in for the ad SDK's Logger, which no registry serves; the game brings the real one.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
