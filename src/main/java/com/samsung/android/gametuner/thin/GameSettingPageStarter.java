/*
 * Opens the game settings screen for one package when the SHOW_GAME_PAGE action arrives. It
 * forwards the package name from the extras and the last custom mode id saved in preferences.
 */
package com.samsung.android.gametuner.thin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.samsung.android.gametuner.thin.activity.GameSettingActivity;

public class GameSettingPageStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GameTunerLog.debug("GSS GameSettingPageStarter", "onReceive()");
        if ("gametuner.action.SHOW_GAME_PAGE".equalsIgnoreCase(intent.getAction())) {
            GameTunerLog.debug("GSS GameSettingPageStarter", "onReceive().SHOW_GAME_PAGE");
            SharedPreferences spf
                    = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            // Defaults to 1 when no custom mode id has been saved yet.
            int customId = spf.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);

            Bundle bundle = intent.getExtras();
            // Without the package key no activity starts. If the key is present with a null value,
            // the activity still launches and receives null.
            if (bundle != null && bundle.containsKey("KEY_package_name")) {
                String packageName = bundle.getString("KEY_package_name");
                Intent appIntent = new Intent(context, GameSettingActivity.class);
                appIntent.putExtra("KEY_package_name", packageName);
                appIntent.putExtra("KEY_customId", customId);
                // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK,
                // since there is no existing task to join.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appIntent);
            }
        }
    }

}
