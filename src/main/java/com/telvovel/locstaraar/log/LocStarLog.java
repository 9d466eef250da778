/*
 * Wraps Android info logging and writes only while the LocStarManager singleton reports debug
 * mode.
 */
package com.telvovel.locstaraar.log;

import android.util.Log;

import com.telvovel.locstaraar.LocStarManager;

public class LocStarLog {
    private final static String TAG = "LocStarLog";

    public static void logI(String tag, String msg) {
        if (LocStarManager.getInstance().getDebugMode()) {
            Log.i(tag, msg);
        }
    }

    /**
     * Falls back to the shared LocStarLog tag.
     */
    public static void logI(String msg) {
        logI(TAG, msg);
    }
}
