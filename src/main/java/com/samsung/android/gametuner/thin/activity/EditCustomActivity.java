/*
 * Hosts the screen for editing one custom mode. It reads the custom id, name and description from
 * the launch intent and passes them as arguments to a single EditCustomFragment.
 * goToEditCustomActivity is the entry point that packs those extras, and the entry and exit slide
 * animations mirror each other.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.fragment.EditCustomFragment;

public class EditCustomActivity extends BaseActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        GameTunerLog.debug("GSS EditCustomActivity", "onCreate()");

        // Defaults apply only when the intent has no extras at all; if extras exist but lack a
        // key, the id reads 0 and the name or description read null.
        int customId = 0;
        String customName = getString(R.string.mode_custom);
        String customDesc = getString(R.string.mode_custom_desc);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            customId = extras.getInt("custom_id");
            customName = extras.getString("custom_name");
            customDesc = extras.getString("custom_DESC");
        }

        final FragmentManager fm = getFragmentManager();
        // After recreation the fragment manager already holds the fragment with its original
        // arguments, so arguments are built only for a new fragment.
        Fragment fragment = fm.findFragmentByTag("EditCustomFragment");
        if (fragment == null) {
            fragment = new EditCustomFragment();
            final Bundle args = new Bundle();
            args.putInt("custom_id", customId);
            args.putString("custom_name", customName);
            args.putString("custom_DESC", customDesc);
            fragment.setArguments(args);
        }
        fm.beginTransaction().replace(R.id.container, fragment, "EditCustomFragment").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        setToolbarTitle(getString(R.string.title_edit_custom));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        // The toolbar's up button acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        GameTunerLog.debug("GSS EditCustomActivity", "onResume()");

        super.onResume();
    }

    @Override
    public void finish() {
        GameTunerLog.debug("GSS EditCustomActivity", "finish()");

        super.finish();
        // Runs right after finish so the screen slides out to the right, reversing the entry
        // animation set in goToEditCustomActivity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public static void goToEditCustomActivity(
            final Activity activity, final int customId, final String customName, final String customDesc) {
        GameTunerLog.debug("GSS EditCustomActivity",
                "goToEditCustomActivity( " + customId + ", " + customName + ", " + customDesc + " )");

        final Intent intent = new Intent(activity, EditCustomActivity.class);
        // These keys must match the ones read in onCreate, including the casing of "custom_DESC".
        intent.putExtra("custom_id", customId);
        intent.putExtra("custom_name", customName);
        intent.putExtra("custom_DESC", customDesc);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
