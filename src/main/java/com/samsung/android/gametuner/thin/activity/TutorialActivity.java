/*
 * Hosts TutorialFragment inside a container layout. The toolbar stays hidden until the
 * tutorial-checked flag is set, and that flag is passed to the fragment as an argument. An
 * existing fragment found by its tag, for example after recreation, is reused together with its
 * original arguments. The fragment replaces the container and goes onto the back stack.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.fragment.TutorialFragment;

public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GameTunerLog.debug("TutorialActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);

        boolean tutorialChecked = Util.isTutorialChecked(this);
        if (!tutorialChecked) {
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        }

        FragmentManager fm = getFragmentManager();

        Fragment fragment = fm.findFragmentByTag("TutorialFragment");
        // Arguments are set only on a newly created fragment; a reused one keeps its earlier flag.
        if (fragment == null) {
            fragment = new TutorialFragment();

            Bundle args = new Bundle();
            args.putBoolean("tutorial_checked", tutorialChecked);
            fragment.setArguments(args);
        }

        if (fragment != null) {
            fm.beginTransaction()
                    .replace(R.id.container, fragment, "TutorialFragment")
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The super call pops the fragment back stack entry when there is one. finish() then
        // closes the activity, so a single back press exits instead of leaving an empty container.
        super.onBackPressed();
        finish();
    }
}
