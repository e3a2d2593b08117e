/*
 * Hosts NewCustomFragment inside a generic container layout, with a titled toolbar and an Up
 * button that acts as Back. On creation it reuses a fragment already registered under the
 * "NewCustomFragment" tag, for example one restored after the activity is recreated, or creates a
 * new one. finish() adds the same slide-out animation used by the other screens.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.fragment.NewCustomFragment;

public class NewCustomActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        GameTunerLog.debug("GSS NewCustomActivity", "onCreate()");

        Fragment f = null;
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("NewCustomFragment");
        // Reusing a found fragment under the same tag keeps a single instance rather than adding a
        // duplicate on recreation.
        f = (fragment != null) ? fragment : new NewCustomFragment();
        fm.beginTransaction().replace(R.id.container, f, "NewCustomFragment").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setToolbarTitle(getString(R.string.title_new_custom));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // Back ends in the finish() override, so the slide animation also plays here.
        if (id == android.R.id.home) { // Respond to the action bar's Up/Home button
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        GameTunerLog.debug("GSS NewCustomActivity", "onResume()");
        super.onResume();
    }

    @Override
    public void finish() {
        GameTunerLog.debug("GSS NewCustomActivity", "finish()");
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
