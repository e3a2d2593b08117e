/*
 * Fixed switches, plus the package name of the game service, which is picked once at class load.
 */
package com.samsung.android.gametuner.thin;

import android.os.Build;

public class GameServiceConfig {
    public static final boolean ENABLED = Boolean.parseBoolean("true");
    /**
     * The first name needs both API 26 or higher and a platform int of at least 100000; otherwise
     * the second name is used.
     */
    public static final String GAME_SERVICE_PACKAGE =
            ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (semPlatformInt() >= 100000)) ?
            "com.samsung.android.graphics.optimizingservice" : "com.dorlerio.gameservice";
    public static final boolean SUPPORT_S5_RATIO = Boolean.parseBoolean("true");

    /** Build.VERSION.SEM_PLATFORM_INT exists on Samsung builds only; elsewhere it reads as 0. */
    private static int semPlatformInt() {
        try {
            return Build.VERSION.class.getField("SEM_PLATFORM_INT").getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
