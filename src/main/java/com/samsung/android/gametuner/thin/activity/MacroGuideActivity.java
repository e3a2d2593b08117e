/*
 * Shows the static macro guide layout with a titled toolbar whose Up button acts as Back. Closing
 * the screen by any path records in shared preferences that the guide has been seen, then plays a
 * slide-out animation.
 */
package com.samsung.android.gametuner.thin.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;

public class MacroGuideActivity extends BaseActivity {

    private static final String TAG = MacroGuideActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GameTunerLog.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_macro_guide2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        GameTunerLog.debug(TAG, "onCreateOptionsMenu()");
        setToolbarTitle(getString(R.string.title_activity_macro_guide));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GameTunerLog.debug(TAG, "onOptionsItemSelected()");
        boolean handled = false;

        int id = item.getItemId();
        // Back ends in finish(), so this path also records the flag.
        if (id == android.R.id.home) { // Respond to the action bar's Up/Home button
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void finish() {
        GameTunerLog.debug(TAG, "finish()");
        SharedPreferences prefs = getSharedPreferences("SP_FILE", MODE_PRIVATE);
        // The flag is written in finish() rather than on a button so every exit marks the guide as
        // seen, and apply() saves it without blocking the UI thread.
        prefs.edit().putBoolean("sp_key_has_seen_macro_guide", true).apply();
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
