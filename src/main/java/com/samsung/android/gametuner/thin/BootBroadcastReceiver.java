/*
 * Restarts the pulling work after the device finishes booting by calling
 * PullingServiceLauncher.start with 4096, the same value GameServiceStarter uses. Broadcasts with
 * any other action are ignored.
 */
package com.samsung.android.gametuner.thin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.gametuner.thin.network.PullingServiceLauncher;

public class BootBroadcastReceiver extends
        BroadcastReceiver {
    private final String logTag = "BootBroadcastReceiver";

    public BootBroadcastReceiver() {
        GameTunerLog.debug(logTag, "BootBroadcastReceiver create");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared first, so a null action simply fails the check.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            GameTunerLog.debug(logTag, "received ACTION_BOOT_COMPLETED");
            PullingServiceLauncher
                    .start(
                            context,
                            4096);
            GameTunerLog.debug(logTag, "start GameTunerPullingService");
        }
    }
}
