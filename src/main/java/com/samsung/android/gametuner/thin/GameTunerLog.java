/*
 * Thin wrapper over android.util.Log that prefixes every tag with "GTuner." and drops debug
 * messages unless GssUtil reports test mode.
 */
package com.samsung.android.gametuner.thin;

import android.util.Log;

public class GameTunerLog {

    public static void debug(String tag, String msg) {
        if (GssUtil.isTestModeEnabled())
            Log.d("GTuner." + tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i("GTuner." + tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e("GTuner." + tag, msg);
    }
}
