package com.samsung.android.gametuner.thin;

import android.os.Build;

public class GameServiceConfig {
    public static final boolean ENABLED = Boolean.parseBoolean("true");
    /**
     * Picks the game service package when the class loads, from API level and the SEM platform
     * level.
     */
    public static final String GAME_SERVICE_PACKAGE =
            ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (Build.VERSION.SEM_PLATFORM_INT >= 100000)) ?
            "com.samsung.android.graphics.optimizingservice" : "com.dorlerio.gameservice";
}
